// Stand-in for the Play Billing Library's QueryProductDetailsResult: the details found and the products not found.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
    private final List<ProductDetails> productDetailsList;
    private final List<UnfetchedProduct> unfetchedProductList;

    private QueryProductDetailsResult(List<ProductDetails> found, List<UnfetchedProduct> unfetched) {
        this.productDetailsList = found;
        this.unfetchedProductList = unfetched;
    }

    public static QueryProductDetailsResult create(List<ProductDetails> found, List<UnfetchedProduct> unfetched) {
        return new QueryProductDetailsResult(found, unfetched);
    }

    public List<ProductDetails> getProductDetailsList() {
        return productDetailsList;
    }

    public List<UnfetchedProduct> getUnfetchedProductList() {
        return unfetchedProductList;
    }
}
