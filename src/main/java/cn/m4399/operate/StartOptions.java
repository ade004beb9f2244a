// Stand-in for sign-in, which is not in this code: the game hands the signed-in account to the start.
package cn.m4399.operate;

/**
 * Sign-in is not in this code; this is its plain stand-in: the game hands the signed-in account
 * to the start here.
 */
public class StartOptions {

    /** The signed-in account (an empty one is not valid). */
    public final UserInfo user;

    public StartOptions() {
        this(new UserInfo());
    }

    public StartOptions(UserInfo user) {
        this.user = user;
    }
}
