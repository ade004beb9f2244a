package cn.m4399.operate.aga.anti;

import cn.m4399.operate.component.HtmlFullScreenFragment;

/**
 * The age verification page (on the forum site), opened from AgaDialog's link when the game
 * center cannot route to it.
 */
public class BBSFragment extends HtmlFullScreenFragment {
}
