package cn.m4399.operate.component;

import cn.m4399.operate.support.app.AbsActivity;

/**
 * The SDK's activity for its own pages (web pages and the like).
 */
public class OperateActivity extends AbsActivity {
}
