// Stand-in for Google Play Billing (not served here): a product query.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    List<String> skusList;
    String type;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList) {
            params.skusList = skusList;
            return this;
        }

        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        /**
         * Nothing checks that the ids and type were set, unlike the library, which throws when
         * either is missing.
         */
        public SkuDetailsParams build() {
            return params;
        }
    }
}
