package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing purchase-flow parameters: the SKU and its type.
 */
public class BillingFlowParams {
    private final String sku;

    BillingFlowParams(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String sku;

        public Builder setSku(String sku) {
            this.sku = sku;
            return this;
        }

        public Builder setType(String skuType) {
            // The type is dropped, while Play Billing keeps it in the params.
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(sku);
        }
    }
}
