/*
 * Order record whose fields are fixed at construction except the paid flag, which setPaid can
 * change later.
 */
package api.model;

public class OrderInfo {
    private String orderId;
    private String productName;
    private String price;
    private String status;
    private String createTime;
    private boolean paid;

    /**
     * Nine arguments map to six fields: _unused1, _unused2 and _unused3 are dropped, so price is
     * the sixth argument and the paid flag the ninth.
     */
    public OrderInfo(String id, String _unused1, String name, String _unused2, String _unused3,
                     String amt, String state, String ts, boolean isp) {
        orderId = id;
        productName = name;
        price = amt;
        status = state;
        createTime = ts;
        paid = isp;
    }

    public String getProductName() {
        return productName;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getStatus() {
        return status;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPrice() {
        return price;
    }

    public boolean isPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }
}
