package com.talnora.android.followme;

public class ProductsListFragment extends TimedFragment {
}
