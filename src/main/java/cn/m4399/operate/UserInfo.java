package cn.m4399.operate;

/**
 * The signed-in account.
 */
public class UserInfo {
    public String uid;
    public String name;
    /** The sign-in state the account servers check. */
    public String state;
    public String token;
    public String accessToken;
    public String server;

    public boolean isValid() {
        return StringUtils.isAllNotEmpty(uid, state);
    }
}
