package cn.m4399.operate.standin;

/**
 * Routes of the pay server's configuration, balance, order and coupon APIs (filled by recharge-flow).
 */
class PayRoutes {
    static void register(StandInServer s) {
    }
}
