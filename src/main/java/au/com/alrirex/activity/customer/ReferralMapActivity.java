/*
 * Draws a referral map. Each customer from listReferrerCustomers is a root, and the customers each
 * one referred are laid out recursively to its right, with one column per referral depth, one row
 * per branch, and a line from parent to child. The row and column counters and the per-depth
 * parent map are shared across recursive addNode calls, so resetMap must clear them before each
 * rebuild. A name search over all customers, or a customer passed in the intent, selects a node
 * and scrolls the map to centre it. A customer not on the map gets a dialog that leads to its
 * detail screen.
 */
package au.com.alrirex.activity.customer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tapgroom.R;

import au.com.alrirex.activity.BaseActivity;
import au.com.alrirex.dao.CustomerDao;
import au.com.alrirex.model.Customer;
import au.com.alrirex.util.AppLog;
import au.com.alrirex.util.widget.HeaderAlertDialogBuilder;

// this activity will show customer map by referral customer

public class ReferralMapActivity extends BaseActivity {

	/**
	 * Holds the ReferralCellView children and the connecting lines; it is created once in
	 * initLayout.
	 */
	ReferralMapView mapLayout;
	/**
	 * Row of the most recently placed node; xLayerIndex is that node's column, which is its
	 * referral depth.
	 */
	int yLayerIndex = 0;
	int xLayerIndex = 0;
	Customer baseCustomer;
	/**
	 * For each depth, holds the latest node at that depth that has children. Because nodes are
	 * added depth first, the entry at depth d - 1 is always the parent of a node being added at
	 * depth d.
	 */
	Map<Integer, ReferralCellView> nodesByLayer; // key : xLayer index

	// search
	AutoCompleteTextView nameSearch;
	Button clearButton;
	ReferralCellView selectedNode;

	// node selection
	public void clearSelection() {
		if (selectedNode != null) {
			selectedNode.reset();
			selectedNode = null;
		}
	}

	/**
	 * Rebuilds the whole map from the database, and through resetMap also clears the search box
	 * and the selection.
	 */
	private void loadCustomers() {
		// reset map
		resetMap();

		// data
		List<Customer> data = CustomerDao.listReferrerCustomers();
		// An empty list only shows a message, and the map stays empty.
		if (data.size() == 0) {
			showInfoRes(R.string.msg_no_referral_registered);
		}
		AppLog.logDebugFormatted(logTag, "referral origin customer number : %d", data.size());

		for (Customer ci : data) {
			addNode(ci, 0);
		}
		// Redraws the view so lines added during the build are painted.
		mapLayout.invalidate();
		// resetMap cleared selectedNode, so this scroll happens only if the selection was set
		// again while nodes were being added.
		if (selectedNode != null) {
			scrollToNode(selectedNode);
		}
	}

	// reset map
	private void resetMap() {
		mapLayout.clearLines();
		mapLayout.removeAllViews();
		selectedNode = null;
		// A fresh map keeps parents from a previous build from being used for new lines.
		nodesByLayer = new HashMap<>();
		nameSearch.setText("");
		// Both counters at 0 make addNode treat the next node as the very first one and place it
		// in row 0.
		xLayerIndex = 0;
		yLayerIndex = 0;
	}

	// select the node of the given customer, or offer the customer detail when it is not on the map
	private void selectCustomer(final Customer ci) {
		// search for the layout
		boolean found = false;
		// Scans the map's children in order and matches on the id's int value, so equal ids match
		// even as distinct Integer objects.
		for (int i = 0; i < mapLayout.getChildCount(); i++) {
			View v = mapLayout.getChildAt(i);
			if (v instanceof ReferralCellView) {
				ReferralCellView crv = (ReferralCellView) v;
				if (ci != null && (crv.getCustomer().getId().intValue() == ci.getId().intValue())) {
					// found
					clearSelection();
					crv.select();
					selectedNode = crv;
					scrollToNode(crv);
					found = true;
					break;
				}
			}
		}
		if (!found) {
			// alert information not found
			HeaderAlertDialogBuilder builder = new HeaderAlertDialogBuilder(ReferralMapActivity.this);
			builder.setTitle(getString(R.string.information));
			builder.setMessage(getString(R.string.msg_not_found_common, ci.getName()));
			builder.setPositiveButton(R.string.ok, null);
			builder.setNegativeButton(R.string.customer_detail, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// move to customer info activity
					Intent intent = new Intent(ReferralMapActivity.this, CustomerInfoActivity.class);
					intent.putExtra("customerEntity", ci);
					startActivity(intent);
				}
			});
			Dialog dialog = builder.create();
			// The dialog is skipped while the activity is finishing.
			if (dialog != null && !isFinishing()) {
				dialog.show();
			}

		}
	}

	// recursive
	private void addNode(Customer ci, int xLayer) {
		// Places one node, then recurses into the customers it referred, one column further right,
		// so each subtree is finished before the next sibling.
		final ReferralCellView newChild = new ReferralCellView(this, ci);
		mapLayout.addView(newChild);

		// The row advances when the new node is at the same depth as the previous one or
		// shallower, which starts a new branch; a first child shares its parent's row, and the
		// very first node stays at row 0. Trace: root A goes to (0,0), its child B to (1,0), B's
		// sibling C to (1,1), and the next root D to (0,2).
		if (xLayerIndex >= xLayer && !(xLayerIndex == 0 && yLayerIndex == 0)) {
			yLayerIndex++;
		}
		AppLog.logDebugFormatted(logTag, "parent : %s xLayerIndex %d yLayerIndex %d", ci.getName(), xLayer, yLayerIndex);
		newChild.placeAt(xLayer, yLayerIndex);
		// Records this depth so the next call can compare against it.
		xLayerIndex = xLayer;

		if (xLayer != 0) {
			// Roots at depth 0 get no line.
			mapLayout.addLine(nodesByLayer.get(xLayer - 1), newChild);
		}

		// directly refered children
		List<Customer> data = CustomerDao.listReferredCustomers(ci.getId());

		if (data.size() > 0) {
			// Only nodes with children are stored, since only parents are looked up when drawing
			// lines.
			nodesByLayer.put(xLayer, newChild);
			// if there are 5 or more children, hover the node
			if (data.size() >= 5 && !newChild.isCellSelected()) {
				newChild.setHovered();
			}

			for (Customer refered : data) {
				addNode(refered, xLayer + 1);
			}
		}
	}

	private void scrollToNode(final ReferralCellView selectedNode) {
		if (selectedNode != null) {
			// Posted to run after the current work on the main thread, so the node's position is
			// read after pending layout has had a chance to run.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					AppLog.logDebugFormatted(logTag, "move to target x:y %d:%d", selectedNode.getRight(),
							selectedNode.getBottom());
					ScrollView verticalScrollView = (ScrollView) findViewById(R.id.vertical_scroll_view);
					HorizontalScrollView horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontal_scroll_view);
					int top = selectedNode.getTop();
					int left = selectedNode.getLeft();
					int bottom = selectedNode.getBottom();
					int right = selectedNode.getRight();
					int vWidth = verticalScrollView.getWidth();
					int vHeight = verticalScrollView.getHeight();

					// Scrolls so the node's centre is in the middle of the viewport: (top + bottom
					// - height) / 2; for example, top 400, bottom 500 and height 600 give 150.
					verticalScrollView.smoothScrollTo(0, (top + bottom - vHeight) / 2);
					// The horizontal offset also uses the vertical scroll view's width as the
					// viewport width.
					horizontalScrollView.smoothScrollTo((left + right - vWidth) / 2, 0);
				}
			});
		}
	}

	@Override
	protected void preCreateSetup() {
		super.preCreateSetup();
		setTitle(R.string.customer_referral_map);
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.referral_map);
		final LinearLayout rootLayout = (LinearLayout) findViewById(R.id.map_root);
		// Optional customer to focus on; it is null when the screen is opened without one.
		baseCustomer = (Customer) getIntent().getSerializableExtra("customerEntity");
		mapLayout = new ReferralMapView(this);
		rootLayout.addView(mapLayout);

		nameSearch = (AutoCompleteTextView) findViewById(R.id.name);
		nameSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				AppLog.logDebugFormatted(logTag, "focus changed %b %s", hasFocus, nameSearch.getText());
				// Any focus change, gained or lost, empties the search text.
				nameSearch.setText("");
			}
		});

		// Created here on the main thread so the background query can post the adapter setup back
		// to the UI thread.
		final Handler handler = new Handler();

		// set autocomplete adaper
		new Thread(new Runnable() {
			@Override
			public void run() {
				AppLog.logDebug(logTag, "query all names for quick search");
				// searchCustomers(null) loads the full customer list once, off the main thread.
				final List list = CustomerDao.searchCustomers(null);
				handler.post(new Runnable() {
					public void run() {
						// set list to autoCompleteTextView
						AppLog.logDebug(logTag, "create arrayAdapter for allCustomer");
						ArrayAdapter<Customer> adapter = new ArrayAdapter<>(ReferralMapActivity.this,
								android.R.layout.simple_dropdown_item_1line, list);
						if (nameSearch != null) {
							nameSearch.setAdapter(adapter);
							// Suggestions appear from the first typed character.
							nameSearch.setThreshold(1);
							AppLog.logDebug(logTag, "autocomp adapter size " + adapter.getCount());
							nameSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
									// selected, select the node
									AppLog.logDebug(logTag, "item selected " + i + " count : " + adapterView.getCount());
									// The chosen item is a Customer from the adapter; after
									// selecting it, the keyboard is hidden.
									selectCustomer((Customer) adapterView.getItemAtPosition(i));
									InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
											InputMethodManager.RESULT_UNCHANGED_SHOWN);

								}
							});
						}
					}
				});
			}
		}).start();

		clearButton = (Button) findViewById(R.id.customer_clear);
		clearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Clears the text and the selection but keeps the map as built.
				nameSearch.setText("");
				if (selectedNode != null) {
					selectedNode.reset();
				}
				selectedNode = null;
			}
		});

		// The map must be built before selecting baseCustomer, because selectCustomer searches
		// only nodes already added.
		loadCustomers();

		if (baseCustomer != null) {
			AppLog.logDebugFormatted(logTag, "base customer : %s", baseCustomer.getName());
			selectCustomer(baseCustomer);
			// The name goes into the search box after selection; a later rebuild through resetMap
			// empties it again.
			nameSearch.setText(baseCustomer.getName());
		}

		View refreshButton = findViewById(R.id.button_refresh);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// refresh map
				loadCustomers();
			}
		});
	}

	@Override
	protected void refresh() {
		super.refresh();
	}

	/**
	 * Lets other classes record the current selection without resetting the previously selected
	 * node.
	 */
	public void setSelectedNode(ReferralCellView rcv) {
		selectedNode = rcv;
	}

}
