package com.talnora.android.followme;

/**
 * The bookmarked exhibitors still to visit on one place (argument "placeId", the place's
 * serverId). Its own list is not implemented here: the fragment only carries its argument.
 */
public class HitListToVisitFragment extends TimedFragment {
}
