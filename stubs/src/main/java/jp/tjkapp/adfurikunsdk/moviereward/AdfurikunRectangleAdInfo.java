/*
 * Stand-in for the Adfurikun SDK's loaded-ad information (an ad service that cannot be had here).
 */
package jp.tjkapp.adfurikunsdk.moviereward;

public class AdfurikunRectangleAdInfo {
}
