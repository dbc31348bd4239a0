// The project's network library (ly.network): tab layouts; the names are the server's tab ids.
package ly.network.entities;

public enum LayoutType {
    ABOUT,
    COMPAT_CLINIC,
    COMPAT_HOME,
    GRID,
    INFO,
    ITEMS,
    ITEMS_GROUPBUY,
    ITEMS_PROMOTE,
    ITEMS_TIMER,
    NEWS,
    NEWS_CAL,
    PHOTOBOOTH,
    QNA,
    QNA_LIST,
    SETTINGS,
    SHARE,
    WALLPOST
}
