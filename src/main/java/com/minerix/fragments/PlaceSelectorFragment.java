/*
 * Lists the available stories as places and opens the locator for the one tapped. Story details
 * are cached in the SessionDataManager singleton. If cached details exist, rows are rebuilt from
 * them at once. Otherwise it fetches the stories metadata, then one details request per story in
 * the saved language, then each story's image, adding a row when each image load ends, whether it
 * succeeds or fails. Rows therefore appear in completion order, not metadata order. mStoryDetails
 * is kept parallel to the adapter's items so that a tapped row's position finds its story.
 */
package com.minerix.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.minerix.R;
import com.minerix.adapters.PlacesListAdapter;
import com.minerix.beans.PlaceListItem;
import com.minerix.common.BaseFragment;
import com.minerix.customviews.CustomDialog;
import com.minerix.interfaces.OnFailureListener;
import com.minerix.interfaces.OnPlaceSelectedListener;
import com.minerix.interfaces.OnSuccessListener;
import com.minerix.services.BaseResponse;
import com.minerix.services.StoriesResponse;
import com.minerix.services.StoryDetailsResponse;
import com.minerix.utils.Constants;
import com.minerix.utils.LoadImageTask;
import com.minerix.utils.SessionDataManager;

import java.util.ArrayList;

public class PlaceSelectorFragment extends BaseFragment
{
	public static final String TAG = PlaceSelectorFragment.class.getSimpleName();

	public static PlaceSelectorFragment newInstance()
	{
		return new PlaceSelectorFragment();
	}

	private PlacesListAdapter mAdapter;
	private RecyclerView mStoriesList;
	private LinearLayoutManager mLayoutManager;
	private SharedPreferences mPreferences;
	/**
	 * This list holds the story behind each row: index i here is the details for adapter row i.
	 * Only addListItem appends to it, together with the row.
	 */
	private ArrayList<StoryDetailsResponse> mStoryDetails = new ArrayList<StoryDetailsResponse>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		mContentView = inflater.inflate(R.layout.place_selector_fragment, container, false);
		mPreferences = getActivity().getSharedPreferences("MineRix", Context.MODE_PRIVATE);
		mAdapter = new PlacesListAdapter(getActivity(), new ArrayList<PlaceListItem>());
		mStoriesList = (RecyclerView) mContentView.findViewById(R.id.stories_list);
		mLayoutManager = new LinearLayoutManager(getActivity());
		mStoriesList.setLayoutManager(mLayoutManager);
		mStoriesList.setAdapter(mAdapter);
		mAdapter.setPlaceSelectedListener(new OnPlaceSelectedListener()
		{
			@Override
			public void onPlaceSelected(PlaceListItem item)
			{
				// The start dialog is shown and the switch to the locator happens in the same tap;
				// the switch does not wait for the dialog to be dismissed.
				CustomDialog.newInstance(getString(R.string.start_title),
										 "<h1>" + getString(R.string.start_title) + "</h1>" + getString(R.string.start_description),
										 null, null, null, false, null).show(mBridge.getMainSupportFragmentManager(), null);

				// indexOf gives the tapped row's position, and the parallel list maps it to its
				// details. For example, tapping the third row gives index 2, which selects
				// mStoryDetails.get(2).
				mBridge.switchTo(LocatorFragment.newInstance(mStoryDetails.get(mAdapter.mItems.indexOf(item))), false);
			}
		});

		// The cache is used only when the metadata is stored and at least one details entry
		// exists. With metadata stored but no details, the whole network path runs again.
		if (SessionDataManager.getInstance().getStoriesResponse() != null && !SessionDataManager.getInstance().getStoryDetailsResponses().isEmpty())
		{
			for (StoryDetailsResponse details : SessionDataManager.getInstance().getStoryDetailsResponses())
			{
				addListItem(details, details.imageBitmap);
			}
		}
		else
		{
			mBridge.showProgress();
			mBridge.doGetRequest(StoriesResponse.class, Constants.HOST + "stories/metadata", null, new OnSuccessListener()
			{
				@Override
				public void onSuccess(BaseResponse response)
				{
					Log.v(TAG, "Downloading metadata success");
					StoriesResponse storyList = (StoriesResponse) response;
					// The metadata is cached before any details request, so it stays cached even
					// if every details request later fails.
					SessionDataManager.getInstance().setStoriesResponse(storyList);

					for (StoriesResponse.Story item : storyList.stories)
					{
						Log.v(TAG, "Downloading story " + item.story_id);
						// The details URL is HOST + "stories/" + id + "/" + language, with the
						// language from preferences defaulting to "en". For example, story id 7
						// with "it" saved requests "stories/7/it".
						mBridge.doGetRequest(StoryDetailsResponse.class, Constants.HOST + "stories/" + item.story_id + "/" + mPreferences.getString("language", "en"),
											 null, new OnSuccessListener()
						{
							@Override
							public void onSuccess(BaseResponse response)
							{
								final StoryDetailsResponse detailsResponse = (StoryDetailsResponse) response;

								LoadImageTask task = new LoadImageTask();
								task.setListener(new LoadImageTask.OnImageLoadedListener()
								{
									@Override
									public void onImageLoaded(Bitmap bitmap)
									{
										Log.v(TAG, "onImageLoaded " + bitmap);
										detailsResponse.imageBitmap = bitmap;
										// The details are cached only after the image step ends,
										// with the bitmap attached, so a later visit rebuilds the
										// row without downloading again.
										SessionDataManager.getInstance().getStoryDetailsResponses().add(detailsResponse);
										addListItem(detailsResponse, bitmap);
										mBridge.hideProgress();
									}

									@Override
									public void onError()
									{
										Log.v(TAG, "onImageDownloadError ");
										mBridge.hideProgress();
										SessionDataManager.getInstance().getStoryDetailsResponses().add(detailsResponse);
										// If the image fails, the story is still cached and
										// listed, but with no image and imageBitmap left unset.
										addListItem(detailsResponse, null);
									}
								});
								// The task is given the details' image field; its listener, not
								// this method, adds the row.
								task.execute(detailsResponse.image);
							}
						}, new OnFailureListener()
						{
							@Override
							public void onFailure(BaseResponse response)
							{
								mBridge.hideProgress();
							}
						});
					}
				}
			}, new OnFailureListener()
			{
				@Override
				public void onFailure(BaseResponse response)
				{
					Log.v(TAG, "Downloading metadata failure");
					mBridge.hideProgress();
				}
			});
		}

		return mContentView;
	}

	private void addListItem(StoryDetailsResponse detailsResponse, Bitmap image)
	{
		// The row shows the story's city and description with the given bitmap, which is null when
		// the image failed to load.
		PlaceListItem item = new PlaceListItem(detailsResponse.city, detailsResponse.description, image);
		// Rows and their stories are added together, so a row's position finds its story.
		mStoryDetails.add(detailsResponse);
		mAdapter.mItems.add(item);
		// The whole list is refreshed after each single append.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public String getFragmentTag()
	{
		return TAG;
	}
}
