package com.talnora.android.followme;

/**
 * The products of a category path (argument "categories", level1..level3; all products when
 * absent). Its own list is not implemented here: the fragment only carries its argument.
 */
public class ProductsListFragment extends TimedFragment {
}
