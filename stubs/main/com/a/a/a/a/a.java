package com.a.a.a.a;

/**
 * Stand-in for the ad service's controller interface, which the viewer hands its ad controller
 * (OwnerRef) through. Ads are not rebuilt: the app calls no member of it, so it has none, and
 * nothing is shown.
 */
public interface a {
}
