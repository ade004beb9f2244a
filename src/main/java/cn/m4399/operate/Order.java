package cn.m4399.operate;

/**
 * The game's order: the money to pay (yuan), the game's own order mark and the commodity name.
 */
public class Order {
    public static final int MARK_MAX_LENGTH = 32;
    public static final String MARK_CHARSETS =
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-";

    private final int money;
    private final String mark;
    private final String commodity;
    private final boolean supportExcess;

    public Order(int money, String mark, String commodity) {
        this(money, mark, commodity, false);
    }

    /**
     * @param supportExcess true if the player may pay more than money (the rest becomes game currency)
     */
    public Order(int money, String mark, String commodity, boolean supportExcess) {
        this.money = money;
        this.mark = mark == null ? "" : mark;
        this.commodity = commodity;
        this.supportExcess = supportExcess;
    }

    public int money() {
        return money;
    }

    public String mark() {
        return mark;
    }

    public String commodity() {
        return commodity;
    }

    public boolean supportExcess() {
        return supportExcess;
    }

    @Override
    public String toString() {
        return "Order{money=" + money + ", mark='" + mark + "', commodity='" + commodity
                + "', excess=" + supportExcess + '}';
    }
}
