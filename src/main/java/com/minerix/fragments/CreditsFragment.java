/*
 * Shows a fixed credits list and starts two file downloads. When the view is created, it inflates
 * the layout, fills a vertical RecyclerView from a hard-coded list of CreditListItem entries
 * through CreditsAdapter, then asks the shared bridge (mBridge, inherited from BaseFragment) to
 * download two remote files. The bridge is also handed to the adapter. Since both the adapter
 * setup and the downloads use it, mBridge must be set before onCreateView runs.
 */
package com.minerix.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minerix.R;
import com.minerix.adapters.CreditsAdapter;
import com.minerix.beans.CreditListItem;
import com.minerix.common.BaseFragment;

import java.util.ArrayList;

public class CreditsFragment extends BaseFragment
{
	public static final String TAG = CreditsFragment.class.getSimpleName();

	/**
	 * The arguments are ignored; each call returns a new, empty fragment.
	 */
	public static CreditsFragment newInstance(Object... args)
	{
		return new CreditsFragment();
	}

	private TextView mPilateView;
	private TextView mLucaView;
	private RecyclerView mRecyclerView;
	private LinearLayoutManager mLayoutManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		mContentView = inflater.inflate(R.layout.credits_fragment, container, false);

		// Setup recycler view
		mRecyclerView = (RecyclerView) mContentView.findViewById(R.id.recycler_view);
		// This tells RecyclerView that changes to its items never change its own size, which holds
		// here because the list is built once and not edited.
		mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(mLayoutManager);

		// Each entry is first name, last name, link and role, with an empty string where there is
		// no link or surname. The list is rebuilt every time the view is created.
		ArrayList<CreditListItem> items = new ArrayList<>();
		items.add(new CreditListItem("Marco", "Bianchi", "", "Producer and Voice"));
		items.add(new CreditListItem("Paolo", "Ferri", "http://www.developer.example", "App Developer"));
		items.add(new CreditListItem("Stefano", "Conti", "", "UI Designer"));
		items.add(new CreditListItem("Dario", "", "", "Music & Sound Design"));
		items.add(new CreditListItem("Enrico", "Moretti", "", "Voice"));
		items.add(new CreditListItem("Giulia", "Rinaldi", "", "Author"));
		items.add(new CreditListItem("Nicola Andrea", "Galli Santoro", "", "Author"));

		// Specify an adapter
		CreditsAdapter adapter = new CreditsAdapter(getActivity(), items);
		// The adapter gets the same bridge this fragment uses, so rows can call into it.
		adapter.setBridge(mBridge);
		mRecyclerView.setAdapter(adapter);

		// story download
		mBridge.downloadFile("https://dl.dropbox.com/s/1ghdojmr2qy7wwd/welcome.html?dl=0", "welcome.html");
		mBridge.downloadFile("https://dl.dropbox.com/s/kuhw8a4811ou1wl/chapter_1.m4a?dl=0", "chapter_1.m4a");

		return mContentView;
	}

	@Override
	public String getFragmentTag()
	{
		return TAG;
	}
}
