/*
 * Plays one anime episode in a video player screen and lets the user switch servers, episode
 * groups, episodes and quality, download the current stream, and seek in ten-second steps. Startup
 * runs LoadEpisodeListTask, which fetches servers and episodes (JSON API first, HTML scraping as
 * fallback), splits them into groups of 100 and then starts LoadVideoSourcesTask for the link
 * passed in the intent. That second task fills its own map and, unless a later one has started,
 * makes it sources and its pick currentUrl, which the player, the quality dialog and the download
 * all read. Background tasks and UI callbacks share
 * the lists episodes, chapters and episodeGroups and the fields chapterIndex, groupIndex,
 * serverIndex and qualityIndex. Interstitial ads are shown at navigation points, throttled by
 * timestamps kept in shared preferences.
 */
package com.dravato.datota.animetv.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jzvd.JZVideoPlayer;

import com.dravato.datota.animetv.JZPlayers.MyJZVideoPlayerStandard;
import com.dravato.datota.animetv.MyApplication;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.otakuteam.animevietsub.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.AnimeItem;
import unnamed.ApiClient;
import unnamed.ApiConfig;
import unnamed.AppUtils;
import unnamed.ChapterAdapter;
import unnamed.EpisodeClickListener;
import unnamed.EpisodeGroup;
import unnamed.EpisodeItem;
import unnamed.GroupAdapter;
import unnamed.GroupSelectListener;
import unnamed.MediaPlayback;
import unnamed.PlayerEventListener;
import unnamed.VideoSource;
import unnamed.WatchHistoryStore;

/**
 * Acts as its own click listener, episode-group listener and chapter listener, so the adapters and
 * the player call back into the navigation methods below.
 */
public class PlayTopAnimeActivity extends AppCompatActivity implements
		View.OnClickListener, EpisodeClickListener, GroupSelectListener {
	private LinearLayout mainInfoLayout, playlistLayout, episodeLayout;
	private MyJZVideoPlayerStandard videoPlayer;
	private AnimeItem anime;
	private TextView videoTitleText, viewCountText, moreText;
	private RecyclerView chapterView;
	private RecyclerView.LayoutManager chapterLayoutManager;
	private ScrollView infoScroll;
	private DownloadManager downloadManager = null;
	private TextView movieTitleText, movieContentText;
	private ImageView closeInfoView;
	private LinearLayout nextChapterLayout, downloadLayout, qualityLayout,
			forwardLayout, rewindLayout;
	private LinearLayout serverLayout, reportBugLayout;
	private TextView serverNameText, playlistTitleText, episodeTitleText;
	/**
	 * Read from the "display_mode" preference with default 0; the value 1 selects the night colors
	 * in applyTheme and the night dialog style in the quality and server dialogs.
	 */
	private int displayMode;

	private ProgressBar loadingBar, playlistProgress;
	private Tracker tracker;

	private AdView bannerAd;
	private InterstitialAd fullscreenAd;
	private LinearLayout adsBannerLayout, playerLoadingLayout, movieInfoLayout;
	private RecyclerView playlistView;
	private RecyclerView.LayoutManager playlistLayoutManager;
	/**
	 * Episode lists per server, keyed by the server's position as a string ("0", "1", ...), so the
	 * key matches the same position in serverNames and the value of serverIndex.
	 */
	private HashMap<String, ArrayList<EpisodeItem>> serverEpisodes;
	private ArrayList<String> serverNames;
	private WatchHistoryStore historyStore;
	/**
	 * Watched episodes of this anime, keyed and valued by "groupIndex-chapterIndex", for example
	 * "1-5" for the sixth episode of the second group; shared with the chapter adapter.
	 */
	private HashMap<String, String> watchedMarks;

	/**
	 * Episode page link from the intent; both the server/episode lookup and the first video load
	 * use it.
	 */
	private String initialLink;
	private RelativeLayout videoInfoLayout;
	/**
	 * Playable streams of the current episode keyed by quality label; when a label repeats, the
	 * first entry is kept. Cleared before each new episode is loaded.
	 */
	private HashMap<String, VideoSource> sources;
	// The LoadVideoSourcesTask started last; results of earlier ones are dropped.
	private LoadVideoSourcesTask activeSourceTask;
	/**
	 * Stream URL being played and offered for download; it is null while a new episode is loading,
	 * and download and quality changes read it.
	 */
	private String currentUrl;

	/**
	 * Position of the selected server in serverNames; it starts at 0, which is also the server
	 * LoadEpisodeListTask shows first.
	 */
	private int serverIndex;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private CheckBox autoPlayCheck;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_anime_top);
		// Obtain the shared Tracker instance.
		MyApplication application = (MyApplication) getApplication();
		tracker = application.getDefaultTracker();
		// getSupportActionBar can return null, so any resulting exception is swallowed and the
		// activity continues without the styling.
		try {
			getSupportActionBar().setTitle("");
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setBackgroundDrawable(
					new ColorDrawable(getResources().getColor(
							R.color.colorPrimary)));
		} catch (Exception ignored) {

		}
		initViews();
		setupPage();
		bindClickListeners();
		applyTheme(displayMode);
	}

	@Override
	protected void onDestroy() {
		// Both receivers are registered in setupPage through registerDownloadReceivers, so they
		// are unregistered here before the player and banner are released.
		if (downloadCompleteReceiver != null) {
			unregisterReceiver(downloadCompleteReceiver);
		}
		if (downloadStartReceiver != null) {
			unregisterReceiver(downloadStartReceiver);
		}
		if (bannerAd != null) {
			bannerAd.destroy();
		}
		MyJZVideoPlayerStandard.releaseAllVideos();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		//Google Analytics
		tracker.setScreenName("PlayTopAnimeActivity");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@SuppressLint("UseSparseArrays")
	public void setupPage() {
		// Sets up preferences and the shared collections before any task runs, since
		// LoadEpisodeListTask and the click handlers assume they are non-null.
		prefs = this.getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		displayMode = prefs.getInt("display_mode", 0);
		registerDownloadReceivers();
		sources = new HashMap<>();
		historyStore = new WatchHistoryStore(this);
		watchedMarks = new HashMap<>();
		serverEpisodes = new HashMap<>();
		serverNames = new ArrayList<>();
		episodes = new ArrayList<>();
		chapters = new ArrayList<>();
		episodeGroups = new ArrayList<>();
		// Fills the title and description from the intent's AnimeItem right away; the title is
		// replaced by the episode name once episodes are loaded.
		if (anime != null) {
			videoTitleText.setText(anime.getName());
			viewCountText.setText(anime.getDescription());
			movieContentText.setText(anime.getDescription());
			movieTitleText.setText(anime.getName());
			if (getSupportActionBar() != null) {
				getSupportActionBar().setTitle(anime.getName());
			}
		}
		loadFullscreenAd();
		loadBanner();
		// Starts the load chain: LoadEpisodeListTask builds servers and groups, then in
		// onPostExecute starts LoadVideoSourcesTask for initialLink.
		new LoadEpisodeListTask()
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, initialLink);
	}

	/**
	 * Index of the chosen quality in the iteration order of sources.values(); the quality dialog
	 * uses the same order, so its checked item matches the stream playing.
	 */
	private int qualityIndex = 0;
	/**
	 * Index of the playing episode within its group (playingGroupIndex), not inside the full
	 * episode list.
	 */
	private int chapterIndex = 0;
	private int groupIndex = 0;
	/**
	 * Index in episodeGroups of the group that holds the playing episode. It differs from
	 * groupIndex after another group or server is shown.
	 */
	private int playingGroupIndex = 0;
	/**
	 * Shows a toast with the anime name when the system reports a finished download; it reads
	 * anime, so it assumes the intent supplied one.
	 */
	private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Toast.makeText(
					context,
					getResources().getString(R.string.download_video) + " "
							+ anime.getName() + " "
							+ getResources().getString(R.string.download_successful),
					Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Registered for the download-notification click action, so it shows a "downloading" toast
	 * when the user taps the download notification.
	 */
	private BroadcastReceiver downloadStartReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Toast.makeText(
					context,
					getResources().getString(R.string.downloading) + " "
							+ anime.getName(), Toast.LENGTH_LONG).show();
		}
	};

	public void initViews() {
		// The intent must carry the AnimeItem under "video" and the episode link under "link";
		// either may be null, which later code checks in several places.
		anime = (AnimeItem) getIntent().getSerializableExtra("video");
		initialLink = getIntent().getStringExtra("link");

		loadingBar = (ProgressBar) findViewById(R.id.pbLoading);
		videoTitleText = (TextView) findViewById(R.id.tvTitleVideo);
		viewCountText = (TextView) findViewById(R.id.tvViewCount);
		moreText = (TextView) findViewById(R.id.tvMore);
		chapterView = (RecyclerView) findViewById(R.id.rvChapter);
		videoInfoLayout = (RelativeLayout) findViewById(R.id.video_info_layout);
		nextChapterLayout = (LinearLayout) findViewById(R.id.lnNextChap);
		downloadLayout = (LinearLayout) findViewById(R.id.lnDownload);
		qualityLayout = (LinearLayout) findViewById(R.id.lnQuality);
		infoScroll = (ScrollView) findViewById(R.id.svInfo);
		serverLayout = (LinearLayout) findViewById(R.id.lnServer);
		reportBugLayout = (LinearLayout) findViewById(R.id.lnBug);
		serverNameText = (TextView) findViewById(R.id.tvServer);
		adsBannerLayout = (LinearLayout) findViewById(R.id.lnAdsBanner);
		forwardLayout = (LinearLayout) findViewById(R.id.lnForward);
		rewindLayout = (LinearLayout) findViewById(R.id.lnRewind);
		// Episodes show as a six-column grid; nested scrolling is off so the grid scrolls with the
		// surrounding ScrollView.
		chapterLayoutManager = new GridLayoutManager(this, 6);
		chapterView.setLayoutManager(chapterLayoutManager);
		chapterView.setItemViewCacheSize(0);
		chapterView.hasFixedSize();
		chapterView.setNestedScrollingEnabled(false);
		movieInfoLayout = (LinearLayout) findViewById(R.id.lnInfoMovie);
		closeInfoView = (ImageView) findViewById(R.id.ivClose);
		movieTitleText = (TextView) findViewById(R.id.titleMovie);
		movieContentText = (TextView) findViewById(R.id.contentMovie);
		playerLoadingLayout = (LinearLayout) findViewById(R.id.lnLoadingPlayer);
		videoPlayer = (MyJZVideoPlayerStandard) findViewById(R.id.video_player);
		videoPlayer.topContainer.setVisibility(View.GONE);
		// Registers PlayerEventHandler as the global player action listener, so player events such
		// as next, previous and seek come back to this activity.
		JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
		JZVideoPlayer.setJzUserAction(new PlayerEventHandler());
		// Orientation values are set here and reset again in onPause, because these are static
		// player settings shared by every player instance.
		JZVideoPlayer.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		JZVideoPlayer.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		playlistProgress = (ProgressBar) findViewById(R.id.pbLoadingPlaylist);
		playlistView = (RecyclerView) findViewById(R.id.rvPlaylist);
		// The episode groups (blocks of up to 100 episodes) scroll horizontally above the episode
		// grid.
		playlistLayoutManager = new LinearLayoutManager(PlayTopAnimeActivity.this,
				LinearLayout.HORIZONTAL, false);
		playlistView.setLayoutManager(playlistLayoutManager);
		videoInfoLayout = (RelativeLayout) findViewById(R.id.video_info_layout);

		mainInfoLayout = (LinearLayout) findViewById(R.id.lnMainInfo);
		playlistLayout = (LinearLayout) findViewById(R.id.lnMainPlaylist);
		episodeLayout = (LinearLayout) findViewById(R.id.lnMainEpisode);
		playlistTitleText = (TextView) findViewById(R.id.tvTitlePlaylist);
		episodeTitleText = (TextView) findViewById(R.id.tvTitleEpisode);
		autoPlayCheck = (CheckBox) findViewById(R.id.cbAutoPlay);
	}

	public void bindClickListeners() {
		moreText.setOnClickListener(this);
		nextChapterLayout.setOnClickListener(this);
		qualityLayout.setOnClickListener(this);
		downloadLayout.setOnClickListener(this);
		serverLayout.setOnClickListener(this);
		closeInfoView.setOnClickListener(this);
		rewindLayout.setOnClickListener(this);
		forwardLayout.setOnClickListener(this);
		reportBugLayout.setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_player, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any item other than download, including the up arrow, shows an interstitial if allowed
		// and closes the screen.
		if (item.getItemId() == R.id.downloadAnime) {
			requestDownload();
		} else {
			showFullscreenAdIfReady();
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// When the player reports true it has handled the press itself, so the activity stays open
		// and no ad is shown.
		if (JZVideoPlayer.backPress()) {
			return;
		}
		showFullscreenAdIfReady();
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Releases playback when the screen leaves the foreground and restores the static
		// orientation defaults set in initViews.
		JZVideoPlayer.releaseAllVideos();
		JZVideoPlayer.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		JZVideoPlayer.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}

	@Override
	public void onClick(View v) {
		// Dispatches by identity against the views bound in bindClickListeners; a view not listed
		// here does nothing.
		if (v == moreText) {
			movieInfoLayout.setVisibility(View.VISIBLE);
		} else if (v == qualityLayout) {
			showQualityDialog();
		} else if (v == nextChapterLayout) {
			playNextChapter();
		} else if (v == downloadLayout) {
			requestDownload();
		} else if (v == serverLayout) {
			// The server dialog is only offered once at least one server list has been loaded.
			if (serverEpisodes.size() > 0) {
				showServerDialog();
			} else {
				Toast.makeText(this, R.string.no_found_server, Toast.LENGTH_SHORT).show();
			}
		} else if (v == closeInfoView) {
			movieInfoLayout.setVisibility(View.GONE);
		} else if (v == forwardLayout) {
			seekForward();
		} else if (v == rewindLayout) {
			seekBackward();
		} else if (v == reportBugLayout) {
			reportBrokenLink();
		}
	}

	private void reportBrokenLink() {
		try {
			// Builds a report naming the current chapterIndex, groupIndex and anime, then lets the
			// user choose a mail app through a chooser.
			String msg = "Báo cáo tập phim bị hỏng: \n"
					+ "Tập " + chapterIndex + " | " + groupIndex + " trong phim " + anime.getName() + " tại SV2";
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{
					"feedback@app.example"
			});
			intent.putExtra(Intent.EXTRA_SUBJECT, "Free Anime VietSub");
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(Intent.createChooser(intent, "Báo link hỏng..."));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(PlayTopAnimeActivity.this, R.string.device_not_email,
					Toast.LENGTH_SHORT).show();
		}
	}

	private void playNextChapter() {
		// Moves within the current group only; at the last chapter of the group a toast is shown
		// and playback does not continue into the next group.
		if (chapters != null && chapters.size() > 0) {
			restorePlayingGroup();
			if (chapterIndex < chapters.size() - 1) {
				chapterIndex++;
				playChapter(chapters.get(chapterIndex), chapterIndex);
			} else {
				Toast.makeText(PlayTopAnimeActivity.this, R.string.chap_last,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	// Shows the group of the playing episode in the grid again, so navigation stays inside it.
	private void restorePlayingGroup() {
		if (groupIndex != playingGroupIndex && playingGroupIndex < episodeGroups.size()) {
			groupIndex = playingGroupIndex;
			chapters.clear();
			chapters.addAll(episodeGroups.get(groupIndex).getChapterArrayList());
			playlistAdapter.setSelectedGroup(groupIndex);
			chapterAdapter.setGroupIndex(groupIndex);
			playlistAdapter.notifyDataSetChanged();
			chapterAdapter.notifyDataSetChanged();
		}
	}

	private void playPreviousChapter() {
		if (chapters != null && chapters.size() > 0) {
			restorePlayingGroup();
			// Stops at index 0 of the current group with a toast instead of moving into the
			// previous group.
			if (chapterIndex > 0) {
				chapterIndex--;
				playChapter(chapters.get(chapterIndex), chapterIndex);
			} else {
				Toast.makeText(PlayTopAnimeActivity.this, R.string.chap_begin,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void seekForward() {
		try {
			// Only seeks when a media player exists; any failure from the playback layer is
			// swallowed so a tap while loading does nothing.
			if (videoPlayer != null && MediaPlayback.player != null) {
				long current = MediaPlayback.getCurrentPosition();
				// Adds ten seconds and clamps to the duration, for example 95000 ms in a 100000 ms
				// episode becomes 100000 ms.
				long extraTime = current + 10*1000;
				if (extraTime >= MediaPlayback.getDuration()) {
					extraTime = MediaPlayback.getDuration();
				}
				MediaPlayback.seekTo(extraTime);
				long total = MediaPlayback.getDuration();
				// Converts the new position to a percentage for both progress bars; a zero
				// duration is replaced by 1 to avoid division by zero, so 30000 of 120000 gives
				// 25.
				int progress = (int) (extraTime * 100 / (total == 0 ? 1 : total));
				videoPlayer.progressBar.setProgress(progress);
				videoPlayer.bottomProgressBar.setProgress(progress);
			}
		} catch (Exception ignored) {

		}
	}

	private void seekBackward() {
		try {
			if (videoPlayer != null && MediaPlayback.player != null) {
				long current = MediaPlayback.getCurrentPosition();
				// Subtracts ten seconds and clamps at zero, so a position of 4000 ms seeks to 0.
				long lessTime = current - 10*1000;
				if (lessTime < 0) {
					lessTime = 0;
				}
				MediaPlayback.seekTo(lessTime);
				long total = MediaPlayback.getDuration();
				int progress = (int) (lessTime * 100 / (total == 0 ? 1 : total));
				videoPlayer.progressBar.setProgress(progress);
				videoPlayer.bottomProgressBar.setProgress(progress);
			}
		} catch (Exception ignored) {

		}
	}

	private void playChapter(EpisodeItem chapter, int chapterIndex) {
		// Saved progress is cleared for the old URL before currentUrl is nulled, since clearing
		// needs that URL; nulling it lets LoadVideoSourcesTask report a broken episode if no new
		// stream is found.
		JZVideoPlayer.releaseAllVideos();
		JZVideoPlayer.clearSavedProgress(this, currentUrl);
		currentUrl = null;
		this.chapterIndex = chapterIndex;
		playingGroupIndex = groupIndex;
		// Emptying sources keeps the quality dialog from offering the previous episode's qualities
		// while LoadVideoSourcesTask fetches fresh streams.
		sources.clear();

		// Both tasks run in parallel on the thread pool: one records the episode as watched and
		// updates the title, the other resolves and starts the stream.
		new MarkChapterWatchedTask(chapter, chapterIndex)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		new LoadVideoSourcesTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, chapter.getLink());
	}

	private void showQualityDialog() {
		// Labels are taken in the map's iteration order; checked doubles as the fill position and
		// ends as the number of qualities.
		final CharSequence[] items = new CharSequence[sources.size()];
		int checked = 0;
		Iterator<VideoSource> iterator = sources.values().iterator();
		while (iterator.hasNext()) {
			VideoSource source = iterator.next();
			items[checked] = source.getQuality();
			checked++;
		}
		if (checked > 0) {
			AlertDialog.Builder builder;
			if (displayMode == 1) {
				builder = new AlertDialog.Builder(this,
						R.style.AlertDialogStyleNight)
						.setTitle(R.string.select_quality);
			} else {
				builder = new AlertDialog.Builder(this).setTitle(
						R.string.select_quality);
			}
			builder.setSingleChoiceItems(items, qualityIndex,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
											int position) {
							try {
								// Choosing the already selected quality only closes the dialog;
								// otherwise playback restarts on the stream stored under the
								// chosen label.
								if (qualityIndex != position) {
									qualityIndex = position;
									JZVideoPlayer.releaseAllVideos();
									videoPlayer.setVisibility(View.GONE);
									playerLoadingLayout.setVisibility(View.VISIBLE);
									currentUrl = sources.get(items[position])
											.getSrc();
									// Only URLs starting with "http" are played; anything else
									// shows a quality-failed toast and leaves the player hidden.
									if (currentUrl != null && !currentUrl.isEmpty()
											&& currentUrl.startsWith("http")) {
										videoPlayer.setVisibility(View.VISIBLE);
										videoPlayer.setUp(currentUrl,
												0,
												videoTitleText.getText()
														.toString());
										JZVideoPlayer
												.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
										videoPlayer.startVideo();
										if (anime.getCover() != null
												&& !anime.getCover().isEmpty()) {
											Picasso.get().load(anime.getCover()).fit()
													.centerCrop()
													.into(videoPlayer.thumbImageView);
										}
										showFullscreenAdIfReady();
									} else {
										Toast.makeText(PlayTopAnimeActivity.this,
												R.string.quality_failed,
												Toast.LENGTH_SHORT).show();
									}
									playerLoadingLayout.setVisibility(View.GONE);
									infoScroll.smoothScrollTo(0, 0);
								}
							} catch (Exception ignored) {

							}
							dialogInterface.dismiss();
						}
					}).setNegativeButton(R.string.cancel, null).create()
					.show();
		} else {
			Toast.makeText(this, R.string.no_quality, Toast.LENGTH_SHORT).show();
		}
	}

	private void showServerDialog() {
		// Copies the server names into an array for the dialog; the list position is the same
		// index used as the serverEpisodes key.
		CharSequence[] items = new CharSequence[serverNames.size()];
		for (int i = 0; i < serverNames.size(); i++) {
			items[i] = serverNames.get(i);
		}
		AlertDialog.Builder builder;
		if (displayMode == 1) {
			builder = new AlertDialog.Builder(this,
					R.style.AlertDialogStyleNight)
					.setTitle(R.string.select_server);
		} else {
			builder = new AlertDialog.Builder(this).setTitle(
					R.string.select_server);
		}
		builder.setSingleChoiceItems(items, serverIndex,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
										int position) {
						// Switching servers clears the episode, group, chapter and source lists,
						// refreshes both adapters, then rebuilds groups from the already loaded
						// serverEpisodes without a new network request.
						if (serverIndex != position) {
							serverIndex = position;
							groupIndex = 0;
							try {
								serverNameText.setText(serverNames.get(serverIndex));
								chapterAdapter.setGroupIndex(groupIndex);
								playlistAdapter.setSelectedGroup(groupIndex);
								episodes.clear();
								episodeGroups.clear();
								chapters.clear();
								sources.clear();
								chapterAdapter.notifyDataSetChanged();
								playlistAdapter.notifyDataSetChanged();
								new LoadEpisodeGroupsTask()
										.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						dialogInterface.dismiss();
					}
				}).setNegativeButton(R.string.cancel, null).create().show();
	}

	private void registerDownloadReceivers() {
		// The DownloadManager kept here is the one startDownload and the permission callback
		// enqueue requests on.
		downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		registerReceiver(downloadCompleteReceiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		registerReceiver(downloadStartReceiver, new IntentFilter(
				DownloadManager.ACTION_NOTIFICATION_CLICKED));
	}

	private void requestDownload() {
		try {
			// Downloads need a resolved stream; from API level 23 the storage permission is
			// requested first, and the request result arrives in onRequestPermissionsResult with
			// code 1.
			if (currentUrl != null && !currentUrl.isEmpty()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					String[] perms = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

					if (!AppUtils.hasPermissions(this, perms)) {
						ActivityCompat.requestPermissions(this, perms, 1);
					} else {
						startDownload();
					}
				} else {
					startDownload();
				}
			} else {
				Toast.makeText(PlayTopAnimeActivity.this, R.string.not_download_anime,
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Toast.makeText(PlayTopAnimeActivity.this, R.string.not_download_anime,
					Toast.LENGTH_SHORT).show();
		}
	}

	private void startDownload() {
		// Defaults to the not-writable message and switches to the started message only after the
		// request is enqueued.
		int message = R.string.not_write_storage;
		boolean allow = AppUtils.isStorageWritable();
		if (allow) {
			// The file name is the anime title plus the episode title; when a name exists,
			// characters - + . ^ : and comma are stripped, so "Name: Part.2" becomes "Name Part2".
			String name = anime.getTitle() + " "
					+ videoTitleText.getText().toString();
			if (anime.getName() != null && !anime.getName().isEmpty()) {
				name = anime.getName().replaceAll("[-+.^:,]", "") + " "
						+ videoTitleText.getText().toString();
			}
			Uri uri = Uri.parse(currentUrl);
			DownloadManager.Request req = new DownloadManager.Request(uri);
			// Allows Wi-Fi and mobile data but not roaming, and saves into a fixed subfolder of
			// AppUtils.downloadDirectory as an .mp4 file.
			req.setAllowedNetworkTypes(
					DownloadManager.Request.NETWORK_WIFI
							| DownloadManager.Request.NETWORK_MOBILE)
					.setAllowedOverRoaming(false)
					.setTitle(
							getResources().getString(R.string.downloading)
									+ " " + name)
					.setDescription(anime.getDescription())
					.setVisibleInDownloadsUi(true)
					.setDestinationInExternalPublicDir(AppUtils.downloadDirectory,
							"/Anime VietSub/" + name + ".mp4");
			req.allowScanningByMediaScanner();
			req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			downloadManager.enqueue(req);
			showFullscreenAdIfReady();
			message = R.string.start_download;
		}
		Toast.makeText(PlayTopAnimeActivity.this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// Code 1 is the storage request made in requestDownload; once granted, the same download
		// request as startDownload is built and enqueued here.
		case 1:
			int message = R.string.grant_permission;
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				String name = anime.getTitle() + " "
						+ videoTitleText.getText().toString();
				if (anime.getName() != null && !anime.getName().isEmpty()) {
					name = anime.getName().replaceAll("[-+.^:,]", "") + " "
							+ videoTitleText.getText().toString();
				}
				Uri uri = Uri.parse(currentUrl);
				DownloadManager.Request req = new DownloadManager.Request(uri);
				req.setAllowedNetworkTypes(
						DownloadManager.Request.NETWORK_WIFI
								| DownloadManager.Request.NETWORK_MOBILE)
						.setAllowedOverRoaming(false)
						.setTitle(
								getResources().getString(R.string.downloading)
										+ " " + name)
						.setDescription(anime.getDescription())
						.setVisibleInDownloadsUi(true)
						.setDestinationInExternalPublicDir(AppUtils.downloadDirectory,
								"/Anime VietSub/" + name + ".mp4");
				req.allowScanningByMediaScanner();
				req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				downloadManager.enqueue(req);
				showFullscreenAdIfReady();
				message = R.string.start_download;
			}
			Toast.makeText(PlayTopAnimeActivity.this, message, Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}

	private void loadBanner() {
		// The banner is created only when AppUtils.getNetworkStatus returns above 1; any failure
		// while creating or loading it is ignored.
		if (AppUtils.getNetworkStatus(this) > 1) {
			try {
				// Create the AdView, add it to the banner layout and load a request.
				bannerAd = new AdView(this);
				bannerAd.setAdSize(new AdSize(AdSize.FULL_WIDTH,
						AdSize.AUTO_HEIGHT));
				bannerAd.setAdUnitId(getResources().getString(R.string.ads_banner));
				adsBannerLayout.addView(bannerAd);
				bannerAd.setAdListener(new AdListener() {
					@Override
					public void onAdClicked() {
						// Code to be executed when the user clicks on an ad.
						super.onAdClicked();
					}

					@Override
					public void onAdClosed() {
						// Code to be executed when the user is about to return
						// to the app after tapping on an ad.
						super.onAdClosed();
					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
						// Code to be executed when an ad request fails.
						super.onAdFailedToLoad(errorCode);
						// Hides the banner area when no ad loads, and onAdLoaded shows it again,
						// so empty space is never left behind.
						adsBannerLayout.setVisibility(View.GONE);
					}

					@Override
					public void onAdLeftApplication() {
						// Code to be executed when the user has left the app.
						super.onAdLeftApplication();
					}

					@Override
					public void onAdLoaded() {
						// Code to be executed when an ad finishes loading.
						super.onAdLoaded();
						adsBannerLayout.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAdOpened() {
						// Code to be executed when an ad opens an overlay that
						// covers the screen.
						super.onAdOpened();
					}
				});
				AdRequest adRequest = new AdRequest.Builder()
						.build();
				bannerAd.loadAd(adRequest);
			} catch (Exception ignored) {
			}
		}
	}

	private void loadFullscreenAd() {
		fullscreenAd = new InterstitialAd(this);
		fullscreenAd.setAdUnitId(getResources().getString(R.string.ads_full));
		fullscreenAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				// Load the next interstitial.
				requestFullscreenAd();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
			}

			@Override
			public void onAdClicked() {
				super.onAdClicked();
				// Storing the click time makes showFullscreenAdIfReady wait at least one hour
				// before showing another interstitial.
				prefsEditor.putLong("ads_full_click", System.currentTimeMillis());
				prefsEditor.apply();
			}
		});
		requestFullscreenAd();
	}

	private void requestFullscreenAd() {
		// Does nothing before loadFullscreenAd has created the interstitial.
		if (fullscreenAd != null) {
			AdRequest adRequest = new AdRequest.Builder().build();
			fullscreenAd.loadAd(adRequest);
		}
	}

	private void showFullscreenAdIfReady() {
		// Shows the interstitial only with network status above 1 and a loaded ad. Elapsed time
		// since the last show is in whole minutes, since the last click in whole hours; -1 means
		// never.
		long netStatus = AppUtils.getNetworkStatus(this);
		long timeVisible = prefs.getLong("time_visible", -1);
		long lengthVisible = (System.currentTimeMillis() - timeVisible)/60000;
		long adsFullClick = prefs.getLong("ads_full_click", -1);
		long clickLengthVisible = (System.currentTimeMillis() - adsFullClick)/3600000;
        if (netStatus > 1) {
            // After an ad click, at least one full hour must pass, and showing then resets the
            // click stamp to -1 so the hour rule stops applying.
            if (adsFullClick != -1) {
                if (clickLengthVisible >= 1) {
                    if (timeVisible == -1) {
						if (fullscreenAd != null && fullscreenAd.isLoaded()) {
							prefsEditor.putLong("time_visible",
									System.currentTimeMillis());
							prefsEditor.putLong("ads_full_click", -1);
							prefsEditor.apply();
							fullscreenAd.show();
						}
                    } else {
                        // Integer minutes must exceed 1, so an ad shown 90 seconds ago
                        // (lengthVisible 1) blocks a new one, while 120 seconds (lengthVisible 2)
                        // allows it.
                        if (lengthVisible > 1) {
							if (fullscreenAd != null && fullscreenAd.isLoaded()) {
								prefsEditor.putLong("time_visible",
										System.currentTimeMillis());
								prefsEditor.putLong("ads_full_click", -1);
								prefsEditor.apply();
								fullscreenAd.show();
							}
                        }
                    }
                }
            } else {
                if (timeVisible == -1) {
					if (fullscreenAd != null && fullscreenAd.isLoaded()) {
						prefsEditor.putLong("time_visible",
								System.currentTimeMillis());
						prefsEditor.apply();
						fullscreenAd.show();
					}
                } else {
                    if (lengthVisible > 1) {
						if (fullscreenAd != null && fullscreenAd.isLoaded()) {
							prefsEditor.putLong("time_visible",
									System.currentTimeMillis());
							prefsEditor.apply();
							fullscreenAd.show();
						}
                    }
                }
            }
        }
	}


	private ChapterAdapter chapterAdapter;
	private ArrayList<EpisodeItem> episodes;
	private ArrayList<EpisodeItem> chapters;
	private ArrayList<EpisodeGroup> episodeGroups;
	private GroupAdapter playlistAdapter;

	// Reads the server list with its episodes from the server list API.
	private void loadServers(String link) {
		// Expects a JSON array of servers, each with "svname" and a "list_ep" array of objects
		// holding "eplink" and "epname"; the episode link is appended to the API base.
		String api = ApiConfig.getServerListApi();
		if (api != null && !api.isEmpty()) {
			String json = ApiClient.getInstance().get(api + link, null);
			if (json != null) {
				try {
					JSONArray servers = new JSONArray(json);
					for (int i = 0; i < servers.length(); i++) {
						JSONObject server = servers.getJSONObject(i);
						serverNames.add(server.getString("svname"));
						JSONArray episodeList = server.getJSONArray("list_ep");
						ArrayList<EpisodeItem> items = new ArrayList<EpisodeItem>();
						for (int j = 0; j < episodeList.length(); j++) {
							JSONObject episode = episodeList.getJSONObject(j);
							EpisodeItem item = new EpisodeItem();
							item.setLink(episode.getString("eplink"));
							item.setName(episode.getString("epname"));
							items.add(item);
						}
						// Each server's list is stored under its array position, matching its
						// place in serverNames; a JSONException stops parsing but keeps the
						// servers already added.
						serverEpisodes.put("" + i, items);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// Reads the video sources of an episode from the source API into target.
	private void loadVideoSources(String link, HashMap<String, VideoSource> target) {
		String api = ApiConfig.getVideoSourceApi();
		String fallbackApi = ApiConfig.getFallbackSourceApi();
		// Expects an object with a "data" array whose entries may hold a "sources" array of
		// objects with "file", "label" and an optional "default"; a missing "default" counts as
		// "false".
		if (api != null && !api.isEmpty()) {
			String json = ApiClient.getInstance().get(api + link, null);
			if (json == null) {
				json = ApiClient.getInstance().get(fallbackApi + link, null);
			}
			if (json != null) {
				try {
					JSONArray data = new JSONObject(json).getJSONArray("data");
					if (data.length() > 0) {
						for (int i = 0; i < data.length(); i++) {
							JSONObject entry = data.getJSONObject(i);
							if (entry.has("sources")) {
								JSONArray qualities = entry.getJSONArray("sources");
								if (qualities.length() > 0) {
									for (int j = 0; j < qualities.length(); j++) {
										JSONObject item = qualities.getJSONObject(j);
										VideoSource source = new VideoSource();
										source.setSrc(item.getString("file"));
										source.setQuality(item.getString("label"));
										source.setLive(item.has("default")?item
												.getString("default"):"false");
										// Only the first source for a label is kept, so a repeated
										// label in a later entry is ignored.
										if (!target.containsKey(item.getString("label"))) {
											target.put(item.getString("label"), source);
										}
									}
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * Records the chosen episode as watched under "groupIndex-chapterIndex" in the history store
	 * and in watchedMarks, then shows "Episode <name>" as the title and refreshes the grid.
	 */
	class MarkChapterWatchedTask extends AsyncTask<Void, Void, Void> {
		private EpisodeItem chapter;
		private int chapterIndex;

		public MarkChapterWatchedTask(EpisodeItem chapter, int index) {
			this.chapter = chapter;
			chapterIndex = index;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			String title = getResources()
					.getString(R.string.episode) + " " + chapter.getName();
			videoTitleText.setText(title);
			if (getSupportActionBar()!=null) {
				getSupportActionBar().setTitle(title);
			}
			chapterAdapter.notifyDataSetChanged();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// The history store is written only when the episode is not already marked; the
			// adapter's selected chapter is updated either way.
			if (anime != null && anime.getLink() != null && !historyStore
					.isWatched(anime.getLink(), groupIndex + "-"
							+ chapterIndex)) {
				historyStore.markWatched(anime.getLink(), groupIndex + "-"
						+ chapterIndex);
				watchedMarks.put(groupIndex+"-"+ chapterIndex,
						groupIndex+"-"+ chapterIndex);
				chapterAdapter.setWatchedMarks(watchedMarks);
			}
			chapterAdapter.setSelectedChapter(chapterIndex);
			return null;
		}
	}

	/**
	 * Swaps chapters for the episodes of the chosen group and marks that group as selected;
	 * onEpisodeGroupSelected has already stored the new groupIndex, which is passed to the chapter
	 * adapter.
	 */
	class SelectEpisodeGroupTask extends
			AsyncTask<Void, Void, Void> {
		private int groupIndex;

		public SelectEpisodeGroupTask(int index) {
			groupIndex = index;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			chapters.clear();
			playlistAdapter.setSelectedGroup(groupIndex);
			// Callers ensure groupIndex is within episodeGroups, so this lookup does not go out of
			// range.
			ArrayList<EpisodeItem> chapterAyList = episodeGroups.get(groupIndex)
					.getChapterArrayList();
			chapters.addAll(chapterAyList);
			chapterAdapter.setGroupIndex(PlayTopAnimeActivity.this.groupIndex);
			loadingBar.setVisibility(View.GONE);
			if (playlistAdapter != null) {
				playlistAdapter.notifyDataSetChanged();
			}
			if (chapterAdapter != null) {
				chapterAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			return null;
		}
	}


	/**
	 * Resolves the streams for one episode link and starts playback of the chosen one; seek and
	 * download stay disabled until a playable URL is found.
	 */
	private class LoadVideoSourcesTask extends AsyncTask<String, Void, Boolean> {
		// Filled in the background and handed to sources, currentUrl and qualityIndex on the UI
		// thread, so an earlier episode's load cannot mix into this one.
		private final HashMap<String, VideoSource> loadedSources = new HashMap<>();
		private String loadedUrl;
		private int loadedIndex = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			activeSourceTask = this;
			playerLoadingLayout.setVisibility(View.VISIBLE);
			videoPlayer.setVisibility(View.GONE);
			downloadLayout.setEnabled(false);
			forwardLayout.setEnabled(false);
			rewindLayout.setEnabled(false);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (activeSourceTask != this) {
				return;
			}
			sources = loadedSources;
			currentUrl = loadedUrl;
			qualityIndex = loadedIndex;
			// False is returned only when the network check fails; parse errors still return true
			// and end in the broken-episode toast below.
			if (!result) {
				Toast.makeText(PlayTopAnimeActivity.this,
						R.string.not_connection_internet,
						Toast.LENGTH_SHORT).show();
			}
			if (currentUrl != null && !currentUrl.isEmpty()
					&& currentUrl.startsWith("http")) {
				downloadLayout.setEnabled(true);
				forwardLayout.setEnabled(true);
				rewindLayout.setEnabled(true);
				String title = videoTitleText.getText().toString();
				// Prefers the action bar title, which MarkChapterWatchedTask sets to the episode
				// name, over the video title text.
				if (getSupportActionBar()!=null && getSupportActionBar().getTitle()!=null) {
					title = getSupportActionBar().getTitle().toString();
				}
				videoPlayer.setVisibility(View.VISIBLE);
				videoPlayer.reset();
				videoPlayer.setUp(currentUrl,
						0,
						title);
				JZVideoPlayer.setVideoImageDisplayType(JZVideoPlayer.VIDEO_IMAGE_DISPLAY_TYPE_FILL_PARENT);
				videoPlayer.startVideo();
				if (anime.getCover() != null && !anime.getCover().isEmpty()) {
					Picasso.get().load(anime.getCover()).fit().centerCrop()
							.into(videoPlayer.thumbImageView);
				}
			} else {
				Toast.makeText(PlayTopAnimeActivity.this,
						R.string.episode_broken,
						Toast.LENGTH_SHORT).show();
			}
			playerLoadingLayout.setVisibility(View.GONE);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				if (!AppUtils.isNetworkAvailable(PlayTopAnimeActivity.this)) {
					return false;
				}
				// The source API is tried first; the episode page is scraped only when it yields
				// no sources.
				loadVideoSources(params[0], loadedSources);
				boolean useSources = false;
				if (loadedSources.size() <= 0) {
					String html = ApiClient.getInstance().get(
							params[0], null);
					// Takes the last script under the player block and reads its raw data as text.
					Document doc = Jsoup.parse(html);
					if (doc != null) {
						Element script = doc
								.select("div#players div.loadplayer script")
								.last();
						if (script != null && script.text() != null
								&& script.childNodes().size() > 0) {
							String scriptData = script.childNode(0)
									.attr("data");
							if (scriptData != null && !scriptData.isEmpty()) {
								// Cuts the text between "sources" plus one character and the
								// character before "captions", so "sources:[...],captions" gives
								// "[...]"; if either word is missing, substring throws and the
								// outer catch ends the attempt.
								String data = scriptData.substring(
										scriptData.indexOf("sources")
												+ "sources".length() + 1,
										scriptData.indexOf("captions") - 1).trim();
								if (!data.isEmpty()) {
									JSONArray qualities = new JSONArray(data);
									for (int i = 0; i < qualities.length(); i++) {
										JSONObject item = qualities
												.getJSONObject(i);
										VideoSource source = new VideoSource();
										source.setSrc(item.getString("file"));
										source.setQuality(item
												.getString("label"));
										source.setLive(item.has("default")?item
												.getString("default"):"false");
										// A source whose "default" is "true" is remembered, so the
										// one marked default is played instead of the first entry.
										if (source.getLive().toLowerCase().equals("true")) {
											useSources = true;
										}
										if (!loadedSources.containsKey(item
												.getString("label"))) {
											loadedSources.put(
													item.getString("label"),
													source);
										}
									}
								}
							}
						}
					}
				}
				if (loadedSources.size() > 0) {
					int i = 0;
					Iterator<VideoSource> iterator = loadedSources
							.values().iterator();
					// useSources is set only by the scraped path, so streams from the API always
					// play the first entry in map order; loadedIndex records that entry's
					// position for the dialog.
					if (useSources) {
						while (iterator.hasNext()) {
							VideoSource source = iterator.next();
							if (source.getLive().toLowerCase().equals("true")) {
								loadedUrl = source.getSrc();
								loadedIndex = i;
								break;
							}
							i++;
						}
					} else {
						if (iterator.hasNext()) {
							VideoSource source = iterator.next();
							loadedUrl = source.getSrc();
							loadedIndex = i;
						}
					}
				}
				// Drive and Docs links are passed through AppUtils.resolveDriveLink before
				// playback.
				if (loadedUrl != null && (loadedUrl.contains("drive.google.com") || loadedUrl.contains("docs.google.com"))) {
					loadedUrl = AppUtils.resolveDriveLink(loadedUrl);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
	}

	/**
	 * Same move as playNextChapter, but only when the auto-play box is ticked; it is triggered by
	 * player event 6.
	 */
	private void playNextIfAutoPlay() {
		if (autoPlayCheck.isChecked()) {
			if (chapters != null && chapters.size() > 0) {
				restorePlayingGroup();
				if (chapterIndex < chapters.size() - 1) {
					chapterIndex++;
					playChapter(chapters.get(chapterIndex), chapterIndex);
				} else {
					Toast.makeText(PlayTopAnimeActivity.this, R.string.chap_last,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Receives the player's user actions through the global listener set in initViews and maps
	 * selected event codes to this activity's navigation and seek methods.
	 */
	class PlayerEventHandler implements PlayerEventListener {
		// 6: auto-play the next episode; 13/14: next/previous episode; 15/16: seek back/forward.
		@Override
		public void onPlayerEvent(int eventType, Object extra, int callback, Object... args) {
			switch (eventType) {
				case 6:
					playNextIfAutoPlay();
					break;
				case 13:
					playNextChapter();
					break;
				case 14:
					playPreviousChapter();
					break;
				case 15:
					seekBackward();
					break;
				case 16:
					seekForward();
					break;
				default:
					break;
			}
		}
	}

	private class LoadEpisodeListTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingBar.setVisibility(View.VISIBLE);
			playlistProgress.setVisibility(View.VISIBLE);
			videoPlayer.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!result) {
				Toast.makeText(PlayTopAnimeActivity.this,
						R.string.not_connection_internet,
						Toast.LENGTH_SHORT).show();
			}
			// Shows the first server, which is the one whose episodes LoadEpisodeListTask loaded.
			if (serverNames.size() > 0) {
				serverNameText.setText(serverNames.get(0));
			}
			// The title uses the first chapter's name, while playback below starts from
			// initialLink.
			if (chapters.size() > 0) {
				String title = getResources()
						.getString(R.string.episode) + " " + chapters.get(0).getName();
				if (getSupportActionBar()!=null) {
					getSupportActionBar().setTitle(title);
				}
			}
			// New adapters are bound to the shared lists here, so later tasks only need to refresh
			// them after changing those lists.
			playlistAdapter = new GroupAdapter(PlayTopAnimeActivity.this,
					episodeGroups, PlayTopAnimeActivity.this);
			playlistView.setAdapter(playlistAdapter);
			chapterAdapter = new ChapterAdapter(PlayTopAnimeActivity.this,
					chapters, PlayTopAnimeActivity.this, watchedMarks);
			chapterView.setAdapter(chapterAdapter);
			loadingBar.setVisibility(View.GONE);
			playlistProgress.setVisibility(View.GONE);
			// Without an initial link no episode is played and the broken-episode toast is shown.
			if (initialLink != null && !initialLink.isEmpty()) {
				new LoadVideoSourcesTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, initialLink);
			} else {
				Toast.makeText(PlayTopAnimeActivity.this, R.string.episode_broken,
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Clears all shared lists first so that running the task again starts from an empty
			// state.
			episodes.clear();
			chapters.clear();
			episodeGroups.clear();
			watchedMarks.clear();
			serverEpisodes.clear();
			serverNames.clear();
			try {
				if (anime != null && anime.getLink() != null) {
					// Watched marks are loaded from the history store before the network check, so
					// they are shown even offline.
					HashMap<String, String> watched = historyStore
							.getWatchedMarks(anime.getLink());
					watchedMarks.putAll(watched);
				}
				if (!AppUtils.isNetworkAvailable(PlayTopAnimeActivity.this)) {
					return false;
				}
				// The server list API is tried first; the episode page is scraped only when it
				// yields no servers.
				loadServers(params[0]);
				if (serverEpisodes.size() <= 0) {
					String html = ApiClient.getInstance().get(params[0], null);
					Document doc = Jsoup.parse(html);
					if (doc != null) {
						Elements listServers = doc
								.select("div#_listep ul.listep li.svep");
						int index = 0;
						for (Element server : listServers) {
							Element name = server.select("span.svname").first();
							if (name != null) {
								serverNames.add(name.text());
							} else {
								// Servers without a name element get "Server N", counted from 1.
								serverNames.add("Server " + (index + 1));
							}
							Elements episodes = server.select("a");
							ArrayList<EpisodeItem> items = new
									ArrayList<EpisodeItem>();
							for (Element episode : episodes) {
								EpisodeItem item = new EpisodeItem();
								item.setLink(episode.attr("href"));
								item.setName(episode.text());
								items.add(item);
							}
							// Keys match the loadServers format, so later code reads any server
							// with "" + serverIndex.
							serverEpisodes.put(index + "", items);
							index++;
						}
					}
				}
				if (serverEpisodes.size() > 0) {
					// Only the first server's episodes are used initially, matching serverIndex 0.
					ArrayList<EpisodeItem> eps =
							serverEpisodes.get("0");
					episodes.addAll(eps);
				}
				if (episodes != null && episodes.size() > 0) {
					// Splits episodes into groups of 100: fullGroups counts full blocks and rest the
					// remainder, so 250 episodes give three groups of 100, 100 and 50, while
					// exactly 100 give one group.
					int fullGroups = episodes.size() / 100;
					int rest = episodes.size() % 100;
					if (fullGroups > 0) {
						int j = 0;
						for (int i = 1; i <= fullGroups; i++) {
							EpisodeGroup group = new EpisodeGroup();
							ArrayList<EpisodeItem> itemAyList = new ArrayList<EpisodeItem>();
							// j is not reset between blocks, so each inner loop continues where
							// the previous one stopped, covering positions i*100-100 to i*100-1.
							for (; j < i * 100; j++) {
								EpisodeItem chapter = episodes.get(j);
								itemAyList.add(chapter);
							}
							if (itemAyList.size() > 0) {
								group.setChapterArrayList(itemAyList);
								group.setName(getResources().getString(R.string.episode) + " "
										+ itemAyList.get(0).getName() + " - "
										+ itemAyList.get(itemAyList.size() - 1).getName());
								episodeGroups.add(group);
							}
						}
						if (rest > 0) {
							EpisodeGroup group = new EpisodeGroup();
							ArrayList<EpisodeItem> itemAyList = new ArrayList<EpisodeItem>();
							// The remainder group takes the positions from the end of the last
							// full block to the end of the list.
							for (; j < episodes.size(); j++) {
								EpisodeItem chapter = episodes.get(j);
								itemAyList.add(chapter);
							}
							if (itemAyList.size() > 0) {
								group.setChapterArrayList(itemAyList);
								group.setName(getResources().getString(R.string.episode) + " "
										+ itemAyList.get(0).getName() + " - "
										+ itemAyList.get(itemAyList.size() - 1).getName());
								episodeGroups.add(group);
							}
						}
					} else {
						// With fewer than 100 episodes, one group holds the whole list and is
						// named by its first and last episode.
						EpisodeGroup group = new EpisodeGroup();
						group.setChapterArrayList(episodes);
						group.setName(getResources().getString(R.string.episode) + " "
								+ episodes.get(0).getName() + " - "
								+ episodes.get(episodes.size() - 1).getName());
						episodeGroups.add(group);
					}
					if (episodeGroups.size() > 0) {
						ArrayList<EpisodeItem> chapterArrayList = episodeGroups
								.get(0).getChapterArrayList();
						chapters.addAll(chapterArrayList);
						// The first episode (group 0, chapter 0 at startup) is recorded as watched
						// as soon as the list is loaded.
						boolean watched = historyStore.isWatched(anime.getLink(), groupIndex+"-"+chapterIndex);
						if (!watched) {
							historyStore.markWatched(anime.getLink(), groupIndex+"-"+chapterIndex);
							watchedMarks.put(groupIndex+"-"+chapterIndex, groupIndex+"-"+chapterIndex);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
	}

	/**
	 * Rebuilds episodes, groups and chapters for the current serverIndex from serverEpisodes
	 * already in memory; it takes no parameters and makes no network request.
	 */
	class LoadEpisodeGroupsTask extends
			AsyncTask<Integer, Void, Boolean> {
		// Filled off the UI thread and copied into the activity's lists in onPostExecute.
		private final ArrayList<EpisodeItem> episodes = new ArrayList<>(), chapters = new ArrayList<>();
		private final ArrayList<EpisodeGroup> episodeGroups = new ArrayList<>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingBar.setVisibility(View.VISIBLE);
			playlistProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			PlayTopAnimeActivity.this.episodes.addAll(episodes);
			PlayTopAnimeActivity.this.episodeGroups.addAll(episodeGroups);
			PlayTopAnimeActivity.this.chapters.addAll(chapters);
			// An empty episode list after the rebuild means the chosen server had no episodes.
			if (episodes.size() <= 0) {
				Toast.makeText(PlayTopAnimeActivity.this,
						R.string.no_found_episode,
						Toast.LENGTH_SHORT).show();
			}

			// Adapters normally exist from LoadEpisodeListTask; they are created here only if that
			// task has not yet finished.
			if (playlistAdapter != null) {
				playlistAdapter.notifyDataSetChanged();
			} else {
				playlistAdapter = new GroupAdapter(PlayTopAnimeActivity.this,
						PlayTopAnimeActivity.this.episodeGroups, PlayTopAnimeActivity.this);
				playlistView.setAdapter(playlistAdapter);
			}

			if (chapterAdapter != null) {
				chapterAdapter.notifyDataSetChanged();
			} else {
				chapterAdapter = new ChapterAdapter(PlayTopAnimeActivity.this,
						PlayTopAnimeActivity.this.chapters, PlayTopAnimeActivity.this, watchedMarks);
				chapterView.setAdapter(chapterAdapter);
			}
			loadingBar.setVisibility(View.GONE);
			playlistProgress.setVisibility(View.GONE);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			try {
				// The key exists only when serverIndex is below the number of loaded servers, so
				// this size check guards the lookup.
				if (serverEpisodes.size() > serverIndex) {
					ArrayList<EpisodeItem> eps =
							serverEpisodes.get("" + serverIndex);
					episodes.addAll(eps);
					if (episodes.size() > 0) {
						// Uses the same grouping into blocks of 100 as LoadEpisodeListTask, and
						// shows the first group's episodes afterwards.
						int fullGroups = episodes.size() / 100;
						int rest = episodes.size() % 100;
						if (fullGroups > 0) {
							int j = 0;
							for (int i = 1; i <= fullGroups; i++) {
								EpisodeGroup group = new EpisodeGroup();
								ArrayList<EpisodeItem> itemAyList = new ArrayList<EpisodeItem>();
								for (; j < i * 100; j++) {
									EpisodeItem chapter = episodes.get(j);
									itemAyList.add(chapter);
								}
								if (itemAyList.size() > 0) {
									group.setChapterArrayList(itemAyList);
									group.setName(getResources().getString(R.string.episode) + " "
											+ itemAyList.get(0).getName() + " - "
											+ itemAyList.get(itemAyList.size() - 1).getName());
									episodeGroups.add(group);
								}
							}
							if (rest > 0) {
								EpisodeGroup group = new EpisodeGroup();
								ArrayList<EpisodeItem> itemAyList = new ArrayList<EpisodeItem>();
								for (; j < episodes.size(); j++) {
									EpisodeItem chapter = episodes.get(j);
									itemAyList.add(chapter);
								}
								if (itemAyList.size() > 0) {
									group.setChapterArrayList(itemAyList);
									group.setName(getResources().getString(R.string.episode) + " "
											+ itemAyList.get(0).getName() + " - "
											+ itemAyList.get(itemAyList.size() - 1).getName());
									episodeGroups.add(group);
								}
							}
						} else {
							EpisodeGroup group = new EpisodeGroup();
							group.setChapterArrayList(episodes);
							group.setName(getResources().getString(R.string.episode) + " "
									+ episodes.get(0).getName() + " - "
									+ episodes.get(episodes.size() - 1).getName());
							episodeGroups.add(group);
						}
						if (episodeGroups.size() > 0) {
							ArrayList<EpisodeItem> chapterArrayList = episodeGroups
									.get(0).getChapterArrayList();
							chapters.addAll(chapterArrayList);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
	}

	@Override
	public void onEpisodeGroupSelected(int position) {
		// Ignores positions outside the group list and a tap on the group already shown.
		if (episodeGroups.size() > position && groupIndex != position) {
			this.groupIndex = position;
			new SelectEpisodeGroupTask(position)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public void onEpisodeGroupRefresh() {

	}

	@Override
	public void onChapterSelected(EpisodeItem chapter) {
	}

	@Override
	public void onChapterClicked(EpisodeItem chapter, int chapterIndex) {
		// Tapping an episode in the grid starts the same load as next and previous, with the
		// tapped index becoming chapterIndex.
		playChapter(chapter, chapterIndex);
	}

	@Override
	public void onChapterListRefresh() {

	}

	private void applyTheme(int displayMode) {
		// Only mode 1 changes colors; any other value keeps the layout's default day colors.
		if (displayMode == 1) {
			if (getSupportActionBar() != null) {
				getSupportActionBar()
						.setBackgroundDrawable(new ColorDrawable(
								getResources().getColor(R.color.night_bg_main)));
			}
			movieInfoLayout.setBackgroundColor(getResources().getColor(
					R.color.night_bg_main));
			videoInfoLayout.setBackgroundColor(getResources().getColor(
					R.color.night_bg_item));
			mainInfoLayout.setBackgroundColor(getResources().getColor(
					R.color.night_bg_main));
			playlistLayout.setBackgroundColor(getResources().getColor(
					R.color.night_bg_main));
			episodeLayout.setBackgroundColor(getResources().getColor(
					R.color.night_bg_main));
			videoTitleText.setTextColor(getResources().getColor(R.color.colorWhite));
			movieTitleText.setTextColor(getResources().getColor(R.color.colorWhite));
			viewCountText
					.setTextColor(getResources().getColor(R.color.colorSubText));
			playlistTitleText.setTextColor(getResources().getColor(R.color.colorWhite));
			episodeTitleText.setTextColor(getResources().getColor(R.color.colorWhite));
		}
	}

}
