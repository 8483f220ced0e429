package ru.evsatix.kiosk.models;

/**
 * A subscription the user can take: its service code (the number sent to the subscription
 * server), title and price as shown. Two items are equal when their codes are.
 */
public class SubscriptionItem {
    private final String code;
    private final String title;
    private final String price;
    private final boolean main;

    public SubscriptionItem(String code, String title, String price, boolean main) {
        this.code = code;
        this.title = title;
        this.price = price;
        this.main = main;
    }

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public boolean isMain() {
        return main;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SubscriptionItem && code.equals(((SubscriptionItem) o).code);
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }
}
