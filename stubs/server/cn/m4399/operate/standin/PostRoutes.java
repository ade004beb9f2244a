package cn.m4399.operate.standin;

/**
 * Routes of delivery and age verification (filled by recharge-post).
 */
class PostRoutes {
    static void register(StandInServer s) {
    }
}
