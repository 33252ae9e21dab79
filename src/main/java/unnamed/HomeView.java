/*
 * Callbacks that move a home screen between loading, slider, banner, video list, empty and failed
 * states.
 */
package unnamed;

public interface HomeView {
    void showLoading();
    void onSliderLoaded(int size);
    void showLoadingMore();
    void onBannerLoaded(ChapterRange data);
    void onSliderPageChanged(int position);
    void onEmpty();
    void onVideosLoaded();
    void onLoadFailed();
    void onNewVideosUpdated();
}
