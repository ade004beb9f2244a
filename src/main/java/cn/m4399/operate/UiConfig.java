/*
 * Supplies the enter and exit animations for the SDK's pages as one shared pair.
 */
package cn.m4399.operate;

/**
 * The SDK's page transitions.
 */
public class UiConfig {

    public static class Animations {
        public final int enterAnim;
        public final int exitAnim;

        Animations(int enterAnim, int exitAnim) {
            this.enterAnim = enterAnim;
            this.exitAnim = exitAnim;
        }
    }

    /**
     * The platform's fade in and fade out, so every page uses the same transition.
     */
    private static final Animations ANIMATIONS = new Animations(android.R.anim.fade_in, android.R.anim.fade_out);

    public static Animations getAnimations() {
        return ANIMATIONS;
    }
}
