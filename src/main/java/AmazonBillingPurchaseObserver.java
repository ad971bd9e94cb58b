/*
 * Receives the purchasing SDK callbacks and passes each response to its own AsyncTask, whose
 * doInBackground handles it off the callback thread. A successful user id response sets the
 * current user on AmazonBilling, then requests purchase updates from the offset stored for that
 * user. Purchase updates and purchase responses record ownership as booleans keyed by SKU in a
 * SharedPreferences file named after the current user, together with the saved offset, a
 * subscription flag and a start time. Item data responses fill availableSkus, which the delegate
 * checks before starting a purchase. Purchase outcomes update the delegate's request state and
 * call AmazonBilling's static native callbacks.
 */
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.ideaworks3d.marmalade.LoaderActivity;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AmazonBillingPurchaseObserver extends BasePurchasingObserver
{

	// LOGGING TAG
	private static final String		TAG								= "AMAZON_BILLING";
	
	// The offset saved in shared preferences.
	private static final String		OFFSET							= "offset";
	/**
	 * Key for the device time in milliseconds, written when a subscription purchase succeeds; one
	 * key is shared by all subscriptions.
	 */
	private static final String		START_DATE						= "startDate";

	/**
	 * Written by ItemDataAsyncTask on a background thread and read by the delegate when a purchase
	 * starts. Entries are only added, never removed.
	 */
	public Set<String> availableSkus;
	
	// The activity from which the in app purchasing SDK can be accessed.
	private Activity activity;
	private AmazonBilling amazonBilling;
	
	public AmazonBillingPurchaseObserver(AmazonBilling amazonBilling)
	{
		// Relies on LoaderActivity.m_Activity already being set when the delegate builds this
		// observer.
		super(LoaderActivity.m_Activity);
		this.activity = LoaderActivity.m_Activity;
		this.amazonBilling = amazonBilling;
		this.availableSkus = new HashSet<String>(); 
	}
	
	/* (non-Javadoc)
	 * @see com.amazon.inapp.purchasing.PurchasingObserver#onPurchaseResponse(com.amazon.inapp.purchasing.PurchaseResponse)
	 */
	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse)
	{
		Log.d(TAG, "onPurchaseResponse recieved");
		Log.d(TAG, "PurchaseRequestStatus: " +purchaseResponse.getPurchaseRequestStatus());
		new PurchaseAsyncTask().execute(purchaseResponse);
	}

	/* (non-Javadoc)
	 * @see com.amazon.inapp.purchasing.PurchasingObserver#onItemDataResponse(com.amazon.inapp.purchasing.ItemDataResponse)
	 */
	@Override
	public void onItemDataResponse(ItemDataResponse itemDataResponse)
	{
		Log.d(TAG, "Item Data Response Received!");
		Log.d(TAG, "ItemDataRequestStatus " + itemDataResponse.getItemDataRequestStatus());
		Log.d(TAG, "ItemDataRequestId " + itemDataResponse.getRequestId());
		new ItemDataAsyncTask().execute(itemDataResponse);
	}
	
	
	/**
	 * Get shared preferences and restore what items have been purchased.
	 */
	@Override
	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse)
	{
		Log.v(TAG, "onGetUserIdResponse recieved: Response -" + getUserIdResponse);
		Log.v(TAG, "RequestId:" + getUserIdResponse.getRequestId());
		Log.v(TAG, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());
		new GetUserIdAsyncTask().execute(getUserIdResponse);		
	}

	@Override
	public void onPurchaseUpdatesResponse(
			PurchaseUpdatesResponse purchaseUpdatesResponse)
	{
		Log.v(TAG, "onPurchaseUpdatesRecived recieved: Response -" +purchaseUpdatesResponse);
		Log.v(TAG, "PurchaseUpdatesRequestStatus:" +purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
		Log.v(TAG, "RequestID:" + purchaseUpdatesResponse.getRequestId());
		new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
	}
	
	
	private void printReceipt(Receipt receipt)
	{
		Log.v(TAG,
				String.format(
						"Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s",
					receipt.getItemType(),
					receipt.getSku(),
					receipt.getSubscriptionPeriod()
				)
			);
	}
	
	/**
	 * This should be called with the correct userid.
	 * 
	 * @return the shared preferences named after the current user
	 */
	private SharedPreferences getSharedPreferencesForCurrentUser()
	{
		// The file name is the current user id, so reads and writes made before and after the user
		// changes go to different files.
		return activity.getSharedPreferences(amazonBilling.getCurrentUser(), Activity.MODE_PRIVATE);
	}
	
	private SharedPreferences.Editor getSharedPreferencesEditor()
	{
		return getSharedPreferencesForCurrentUser().edit();
	}
	
	private class PurchaseUpdatesAsyncTask extends
			AsyncTask<PurchaseUpdatesResponse, Void, Boolean>
	{

		@Override
		protected Boolean doInBackground(
				PurchaseUpdatesResponse... purchaseUpdatesResponses)
		{
			// Only the first response passed to execute is handled.
			PurchaseUpdatesResponse purchaseUpdatesResponse = purchaseUpdatesResponses[0];
			SharedPreferences.Editor sharedPrefsEditor = getSharedPreferencesEditor();

			// if user is valid
			// check what the status is
			String currentUser = amazonBilling.getCurrentUser();
			// If the response belongs to a user other than the current one, it returns false
			// before any edit is written.
			if (!purchaseUpdatesResponse.getUserId().equals(currentUser))
			{
				// something has gone wrong...
				return false;
			}
			else
			{
				// Process the revoked SKUs
				for (String revokedSKU : purchaseUpdatesResponse
						.getRevokedSkus())
				{
					Log.v(TAG, "Revoked Sku:" + revokedSKU);
					// Revoked SKUs are written before the status is checked, so they are stored
					// even when the status turns out to be FAILED.
					sharedPrefsEditor.putBoolean(revokedSKU, false);
					sharedPrefsEditor.commit();
				}

				Offset newOffset = null;
				SubscriptionPeriod latestSubscriptionPeriod = null;
				// check the request status
				switch (purchaseUpdatesResponse
						.getPurchaseUpdatesRequestStatus())
				{
					case FAILED:
						return false;
					case SUCCESSFUL:
						// Holds every subscription period that shares the latest start time seen
						// so far.
						List<SubscriptionPeriod> currentSubscriptionPeriods = new LinkedList<SubscriptionPeriod>();
						for (Receipt r : purchaseUpdatesResponse.getReceipts())
						{
							// extract basic data from receipt
							Item.ItemType itemType = r.getItemType();
							String sku = r.getSku();

							switch (itemType)
							{

								case ENTITLED:
									// Entitlement is permanent so just write it
									// and save
									sharedPrefsEditor.putBoolean(sku, true);
									sharedPrefsEditor.commit();
									break;
								case SUBSCRIPTION:
									SubscriptionPeriod subscriptionPeriod = r
											.getSubscriptionPeriod();
									Date subscriptionStartDate = subscriptionPeriod
											.getStartDate();
									// Example with start times t1 < t2 and receipts arriving as
									// t1, t2, t2: t1 gives [t1]; the newer t2 clears the list to
									// [t2]; the equal t2 appends, giving [t2, t2]. A later receipt
									// with an older start is ignored.
									if ((latestSubscriptionPeriod == null)
											|| subscriptionStartDate
													.after(latestSubscriptionPeriod
															.getStartDate()))
									{
										// Found a newer receipt...clear the
										// list
										currentSubscriptionPeriods.clear();
										currentSubscriptionPeriods
												.add(subscriptionPeriod);
										latestSubscriptionPeriod = subscriptionPeriod;
									}
									else if (subscriptionStartDate
											.equals(latestSubscriptionPeriod
													.getStartDate()))
									{
										currentSubscriptionPeriods.add(r
												.getSubscriptionPeriod());
									}
									break;
								default:
									break;
							}
							printReceipt(r);
						}

						if (latestSubscriptionPeriod != null)
						{
							// Determine whether the most current subscription
							// period
							// has an end date
							boolean hasSubscription = true;
							// The subscription counts as active only if none of the latest periods
							// has an end date. For example, two periods at t2 where one has ended
							// give false.
							for (SubscriptionPeriod currentSubscriptionPeriod : currentSubscriptionPeriods)
							{
								if (currentSubscriptionPeriod.getEndDate() != null)
								{
									hasSubscription = false;
									break;
								}
							}
							// Written only when at least one subscription receipt was seen;
							// otherwise the stored flag keeps its previous value.
							sharedPrefsEditor.putBoolean(AmazonBilling.HAS_SUBSCRIPTION,
									hasSubscription);
							sharedPrefsEditor.commit();
						}
						// get new offset
						newOffset = purchaseUpdatesResponse.getOffset();
						// save the new offest
						sharedPrefsEditor.putString(OFFSET, newOffset
								.toString());
						sharedPrefsEditor.commit();

						// The offset is saved before the next page is requested, so a restart
						// resumes from it. The next page comes back through
						// onPurchaseUpdatesResponse, and the loop repeats until isMore is false.
						if (purchaseUpdatesResponse.isMore())
						{
							Log.v(TAG,
									"Initiating Another Purchase Updates with offset: "
											+ newOffset.toString());
							PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
						}
						break;
					default:
						return false;
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{			
			super.onPostExecute(result);
			if (result)
			{
			}
		}

	}

	/**
	 * Async task for handling purchases.
	 */
	private class PurchaseAsyncTask extends
			AsyncTask<PurchaseResponse, Void, Boolean>
	{

		@Override
		protected Boolean doInBackground(
				PurchaseResponse... purchaseResponses)
		{
			PurchaseResponse response = purchaseResponses[0];
			String currentUser = amazonBilling.getCurrentUser();
			// A response for a different user switches the current user and starts purchase
			// updates from that user's stored offset, or from the beginning if none is stored,
			// before the purchase itself is handled.
			if (!response.getUserId().equals(currentUser)){
				amazonBilling.setCurrentUser(response.getUserId());
				SharedPreferences prefs = activity.getSharedPreferences(
						amazonBilling.getCurrentUser(), Context.MODE_PRIVATE);
				
				Offset offset;
				offset = Offset.fromString(prefs.getString(OFFSET,
						Offset.BEGINNING.toString()));
				
				PurchasingManager.initiatePurchaseUpdatesRequest(offset);
			}
			// The editor is taken after any user switch, so edits go to the new user's file.
			SharedPreferences.Editor editor = getSharedPreferencesEditor();
			switch (response.getPurchaseRequestStatus())
			{
				case SUCCESSFUL:
					/*
					 * Grant the customer access to the item and, for
					 * consumables, notify native code.
					 */
					Receipt receipt = response.getReceipt();
					// Only CONSUMABLE updates the delegate and calls native code; ENTITLED and
					// SUBSCRIPTION only write preferences.
					switch (receipt.getItemType())
					{
						case ENTITLED:
							/*
							 * If this is entitlement is a durable one then
							 * save the boolean in prefs that says we now have
							 * an entitlement to a particular package.
							 */
							editor.putBoolean(receipt.getSku(), true);

							break;

						case SUBSCRIPTION:
							/*
							 * If this is a subscription mark it as owned and
							 * record the current time as its start date.
							 */
							editor.putBoolean(receipt.getSku(), true);
							editor.putLong(START_DATE, new Date().getTime());
							break;

						case CONSUMABLE:
							/*
							 * If this is a consumable update the request id,
							 * package name and set request in flight to false.
							 */
							String requestId = response.getRequestId();
							// Goes through GetAmazonBillingDelegate, so InitAmazonBilling must
							// have run or this dereferences null.
							amazonBilling.GetAmazonBillingDelegate()
									.setCurrentRequestId(requestId);
							amazonBilling.GetAmazonBillingDelegate()
									.setCurrentPackageName(receipt.getSku());
							amazonBilling.GetAmazonBillingDelegate()
									.setRequestInFlight(false);
							
							// Notify native code of the successful purchase
							amazonBilling.native_onPurchaseRequestSuccessful();

							break;

						default:
							break;
					}
					// Commit the changes to shared prefs.
					editor.commit();
					printReceipt(response.getReceipt());
					return true;

				case FAILED:
					// The log below reports the request id and package last stored on the
					// delegate, which may belong to an earlier request.
					amazonBilling.native_onPurchaseRequestUnsuccessful();
					amazonBilling.GetAmazonBillingDelegate()
							.setRequestInFlight(false);
					Log.v(
							TAG,
							"Failed purchase for request: "
									+ amazonBilling
											.GetAmazonBillingDelegate()
											.getCurrentRequestId()
									+ " package: "
									+ amazonBilling
											.GetAmazonBillingDelegate()
											.getCurrentPackageName());
					return false;

				case ALREADY_ENTITLED:
					// Records the request and SKU and clears the in-flight flag, but calls no
					// native callback before returning true.
					String requestId = response.getRequestId();
					amazonBilling.GetAmazonBillingDelegate()
							.setCurrentRequestId(requestId);
					amazonBilling.GetAmazonBillingDelegate()
							.setCurrentPackageName(
									response.getReceipt().getSku());
					amazonBilling.GetAmazonBillingDelegate()
							.setRequestInFlight(false);
					editor.commit();
					return true;

				case INVALID_SKU:
					amazonBilling.native_onPurchaseRequestUnsuccessful();
					amazonBilling.GetAmazonBillingDelegate()
							.setRequestInFlight(false);
					Log.v(
							TAG,
							"Invalid Sku for request "
									+ amazonBilling
											.GetAmazonBillingDelegate()
											.getCurrentRequestId()
									+ " package: "
									+ amazonBilling
											.GetAmazonBillingDelegate()
											.getCurrentPackageName());
					return false;

			}

			// Any status not handled above returns false.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{

			super.onPostExecute(result);
			if (result)
			{
			}
			
		}
	}

	private class ItemDataAsyncTask extends
			AsyncTask<ItemDataResponse, Void, Void>
	{
		@Override
		protected Void doInBackground(
				final ItemDataResponse... itemDataResponses)
		{
			Log.d(TAG, "doInBackground(final ItemDataResponse... params) is called");
			final ItemDataResponse itemDataResponse = itemDataResponses[0];
			Log.d(TAG, "itemDataResponse:" + itemDataResponse);
			switch (itemDataResponse.getItemDataRequestStatus())
			{

				// This case calls the unsuccessful callback and then falls into SUCCESSFUL, so
				// native code receives an unsuccessful call followed by a successful one for the
				// same response.
				case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
					Set<String> unAvailableSkus;
					unAvailableSkus = itemDataResponse.getUnavailableSkus();

					for (String sku : unAvailableSkus)
					{
						Log.d(TAG, "Unavailable SKU:" + sku);
					}
					amazonBilling.native_onItemDataRequestUnsuccessful();
					// falls through to record the available items
				case SUCCESSFUL:
					final Map<String, Item> items = itemDataResponse.getItemData();
					for (final String key : items.keySet())
					{
						Item i = items.get(key);
						
						// The SKU is taken from the Item rather than the map key.
						availableSkus.add(i.getSku());
						Log.d(TAG, String.format(
								"Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
								i.getTitle(), i.getItemType(), i.getSku(),
								i.getPrice(), i.getDescription()));
					}
					amazonBilling.native_onItemDataRequestSuccessful();
					break;
				
				case FAILED:
					amazonBilling.native_onItemDataRequestUnsuccessful();
					Log.d(TAG, "Well what did you expect? It failed.");				
					break;

				default:
					break;
			}

			return null;
		}		
	}

	private class GetUserIdAsyncTask extends
			AsyncTask<GetUserIdResponse, Void, Boolean>
	{

		@Override
		protected Boolean doInBackground(
				GetUserIdResponse... getUserIdResponses)
		{
			GetUserIdResponse response = getUserIdResponses[0];
			// Only a SUCCESSFUL status sets the user; any other status leaves it unchanged and
			// skips the purchase updates request.
			if (response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL)
			{
				String userId = response.getUserId();
				Log.v(TAG, "onGetUserIdResponse: User ID is: " + userId);
				amazonBilling.setCurrentUser(userId);
				return true;
			}
			else
			{

				Log.v(TAG, "onGetUserIdResponse: Unable to get user ID.");
				return false;
			}

		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			// Runs on the main thread after doInBackground has stored the user. With no saved
			// offset it starts from Offset.BEGINNING, so a user's first run fetches the full
			// purchase history.
			if (result)
			{
				Offset offset;
				SharedPreferences sharedPreferences;
				sharedPreferences = activity.getApplicationContext()
						.getSharedPreferences(amazonBilling.getCurrentUser(),
								Context.MODE_PRIVATE);
				offset = Offset.fromString(sharedPreferences.getString(OFFSET,
						Offset.BEGINNING.toString()));
				PurchasingManager.initiatePurchaseUpdatesRequest(offset);
			}
		}

	}

}
