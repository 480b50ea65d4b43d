package com.melrevik.dontalk2.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 구글 스토어에 남아있는 구매 목록.
 * 결제 서비스가 없으므로 IabHelper 는 항상 빈 Inventory 를 돌려준다.
 */
public class Inventory {
    List<Purchase> mPurchaseList = new ArrayList<Purchase>();

    Inventory() { }

    /** Returns a list of all owned product purchases. */
    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchaseList);
    }
}
