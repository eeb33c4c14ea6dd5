/*
 * Opens the drawing path carried by the launching intent, or by a later one, in the engine. It
 * puts one palette fragment at a time into the content view and runs an in-app purchase through a
 * BillingHelper that onCreate builds and onDestroy disposes. The upgrade flow has three steps.
 * offerUpgrade needs the product details, buy starts the store's buy intent, and onActivityResult
 * checks the response code and the signed purchase data before it reports success.
 */
package com.syretix.cad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.syretix.cad.gdrive.DriveBrowserFragment;
import com.syretix.cad.gx.jdroid;
import com.syretix.cad.palette.BlockPaletteFragment;
import com.syretix.cad.palette.LayerFragment;
import com.sheng.gna.cad.R;

/**
 * The launcher: opens the drawing that its intent names, shows one palette at a time (layers,
 * blocks, Google Drive) and offers the upgrade through Play billing.
 */
public class MainActivity extends Activity
{
	/**
	 * onActivityResult matches this code to tell the purchase result apart from any other result.
	 */
	private static final int REQUEST_BUY = 1001;

	private BillingHelper billing;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		openDrawing(getIntent());

		billing = new BillingHelper(this);
		billing.setup(new BillingHelper.OnSetupFinishedListener()
		{
			@Override
			public void onSetupFinished(int result)
			{
				GnaCADApplication.getInstance().logEvent("billing_setup_" + result);
			}
		});

		// Only on a fresh start, because after recreation the fragment manager restores the
		// palette that was shown.
		if (savedInstanceState == null)
			show(LayerFragment.newInstance());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Stored so that later getIntent calls see this drawing rather than the one the activity
		// was launched with.
		setIntent(intent);
		openDrawing(intent);
	}

	/**
	 * The palettes reload in onResume, which follows onNewIntent.
	 */
	private void openDrawing(Intent intent)
	{
		Uri data = intent.getData();
		// An intent without data or without a path is ignored silently; only a failed open shows a
		// toast, with the path filled into open_failed.
		if (data != null && data.getPath() != null && !jdroid.open(data.getPath()))
			Toast.makeText(this, getString(R.string.open_failed, data.getPath()), Toast.LENGTH_LONG).show();
	}

	private void show(Fragment fragment)
	{
		// replace drops whichever palette was in the content view, which keeps exactly one on
		// screen.
		getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.palette_layers:
			show(LayerFragment.newInstance());
			return true;
		case R.id.palette_blocks:
			show(new BlockPaletteFragment());
			return true;
		case R.id.palette_drive:
			show(new DriveBrowserFragment());
			return true;
		case R.id.upgrade:
			offerUpgrade();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void offerUpgrade()
	{
		final String sku = getString(R.string.upgrade_sku);
		// Null means the product details could not be had, so the user gets a toast instead of the
		// dialog.
		SkuDetails details = billing.getSkuDetails("inapp", sku, getPackageName());
		if (details == null)
		{
			Toast.makeText(this, R.string.upgrade_unavailable, Toast.LENGTH_LONG).show();
			return;
		}
		new AlertDialog.Builder(this).setTitle(details.getTitle()).setMessage(getString(R.string.upgrade_offer, details.getPrice()))
				.setPositiveButton(R.string.buy, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						buy(sku);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	private void buy(String sku)
	{
		try
		{
			// Asks for a buy intent under version 3 of the billing interface; the empty last
			// argument is the developer payload.
			Bundle buyIntent = billing.getService().getBuyIntent(3, getPackageName(), sku, "inapp", "");
			// Response code 0 means OK; any other code, or any exception, falls through to the
			// cancelled toast.
			if (BillingHelper.getResponseCode(buyIntent) == 0)
			{
				PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
				// The outcome comes back through onActivityResult under REQUEST_BUY.
				startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_BUY, new Intent(), 0, 0, 0);
				return;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		Toast.makeText(this, R.string.purchase_cancelled, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_BUY)
			return;
		// Starts at cancelled. It moves to not verified only once the store reports success, and
		// to done only once the signature checks out. For example, a user who backs out gives
		// RESULT_CANCELED and sees cancelled.
		int message = R.string.purchase_cancelled;
		if (resultCode == RESULT_OK && data != null && BillingHelper.getResponseCode(data) == 0)
		{
			message = R.string.purchase_not_verified;
			try
			{
				if (billing.verifyPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE")))
				{
					GnaCADApplication.getInstance().logEvent("purchase");
					message = R.string.purchase_done;
				}
			}
			catch (RuntimeException e)
			{
				// The store key is not built into this build, so the key factory refuses it.
				e.printStackTrace();
			}
		}
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onDestroy()
	{
		// Pairs with the setup done in onCreate.
		billing.dispose();
		super.onDestroy();
	}
}
