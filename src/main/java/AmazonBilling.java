/*
 * Wraps the in-app purchasing PurchasingManager behind methods that take the billing delegate as a
 * plain Object and cast it back. InitAmazonBilling must run first: it creates the delegate, which
 * registers the purchase observer and asks for the user id. The delegate collects SKUs, requests
 * item data for them, and starts at most one purchase at a time, only for SKUs that the observer
 * has recorded as available. The observer writes back the current user, request id, package name
 * and in-flight flag. Results reach native code through the static native callbacks.
 */
import android.util.Log;

import com.amazon.inapp.purchasing.PurchasingManager;

import java.util.HashSet;
import java.util.Set;

public class AmazonBilling
{
	/**
	 * Set only by InitAmazonBilling, so GetAmazonBillingDelegate returns null until that has run.
	 */
	private AmazonBillingDelegate amazonBillingDelegate;

	private static final String TAG = "AMAZON_BILLING";

	public static final String HAS_SUBSCRIPTION = "HasSubscription";
	
	/**
	 * Names the shared preferences file that the observer reads and writes. It is reset by
	 * InitAmazonBilling and replaced when a user id or purchase response arrives.
	 */
	private String userId;

	public class AmazonBillingDelegate
	{

		private AmazonBillingPurchaseObserver purchasingObserver;
		/**
		 * A HashSet, so adding the same SKU twice sends it only once in the item data request.
		 */
		private Set<String> packages;

		/**
		 * This is the package that you want to request a purchase for.
		 */
		private String currentPackageName;
		private String currentRequestId;
		/**
		 * Allows only one purchase at a time. It is set when a purchase starts and cleared by the
		 * observer on consumable success, ALREADY_ENTITLED, FAILED and INVALID_SKU.
		 */
		private boolean requestInFlight;

		private AmazonBilling amazonBilling;

		public AmazonBillingDelegate(AmazonBilling amazonBilling)
		{
			// Add packages
			packages = new HashSet<String>();
			currentPackageName = "";
			currentRequestId = "";
			requestInFlight = false;
			this.amazonBilling = amazonBilling;
			// Create purchase observer
			purchasingObserver = new AmazonBillingPurchaseObserver(
					this.amazonBilling);
			// Registration comes before the user id request so that the response is delivered to
			// this observer.
			PurchasingManager.registerObserver(purchasingObserver);

			// Calling getUserId to make sure we have set the shared preferences
			// to the current User
			PurchasingManager.initiateGetUserIdRequest();
		}

		public void addSkuToPackageSet(String sku)
		{
			packages.add(sku);
			Log.d(TAG, "Adding Package: " + sku);
		}

		public void onSdkAvailable(boolean isSandbox)
		{

		}

		public boolean initiateItemDataRequest()
		{

			Log.d(TAG, "Initiate Item Data Request");
			// The returned request id is only logged; the method returns true whatever the SDK
			// returns.
			String requestId = PurchasingManager.initiateItemDataRequest(packages);
			Log.d(TAG, "Initiate Item Data Request returned:" + requestId);

			return true;
		}

		/**
		 * This is used when a user is making a purchase on an item.
		 * 
		 * @param packageName
		 *        -- This should be a SKU reported as available by the
		 *        item data request
		 * @return -- Returns false this is not successful.
		 */
		public boolean initiateItemPurchaseRequest(String packageName)
		{
			if (this.purchasingObserver.availableSkus.isEmpty())
			{
				Log.d(TAG, "Avaiable SKUS is EMPTY!!!!!****!*!*!*!");
			}
			for (String sku : this.purchasingObserver.availableSkus)
			{
				Log.d(TAG, "Unavailable SKU:" + sku);
			}

			Log.d(TAG, "called initiateItemPurchaseRequest");

			boolean didStartItemPurchase = false;

			// For example, with availableSkus {a} and nothing in flight, "a" starts a purchase and
			// returns true. "b" calls native_onBadPackageName and returns false. Any SKU requested
			// while a purchase is in flight only logs and returns false.
			if (this.purchasingObserver.availableSkus.contains(packageName)
					&& !requestInFlight)
			{
				Log.d(TAG, "setting current package name to " + packageName);
				currentPackageName = packageName;
				Log.d(TAG, "Calling initiate purchase request");
				currentRequestId = PurchasingManager
						.initiatePurchaseRequest(packageName);

				Log.d(TAG, "Setting request in flight to true");
				requestInFlight = true;
				didStartItemPurchase = true;
			}
			else if (!requestInFlight)
			{
				native_onBadPackageName();

				Log
						.i(TAG,
								"Package requested was not available. Have you called \"InitiateItemDataRequest\"?");
			}
			else
			{
				Log.i(TAG, "Request already in flight. Wait for other request "
						+ "to complete.");
			}

			return didStartItemPurchase;
		}

		public boolean getRequestInFlight()
		{
			return requestInFlight;
		}

		public void setRequestInFlight(boolean requestInFlight)
		{
			this.requestInFlight = requestInFlight;
		}

		public String getCurrentPackageName()
		{
			return currentPackageName;
		}

		public void setCurrentPackageName(String currentPackageName)
		{
			this.currentPackageName = currentPackageName;
		}

		public String getCurrentRequestId()
		{
			return currentRequestId;
		}

		public void setCurrentRequestId(String currentRequestId)
		{
			this.currentRequestId = currentRequestId;
		}

	}

	
	
	
	public AmazonBilling()
	{
		
	}
	
	/**
	 * Each call resets the user and builds a new delegate. Callers must keep the returned object
	 * and pass it to the methods below; passing any other type throws ClassCastException on the
	 * cast.
	 */
	public Object InitAmazonBilling()
	{
		userId = "";
		this.amazonBillingDelegate = new AmazonBillingDelegate(this);
		return this.amazonBillingDelegate;
	}
	
	public AmazonBillingDelegate GetAmazonBillingDelegate()
	{
		return this.amazonBillingDelegate;
	}
	
	public void AddSkuToPackageSet(Object amazonBillingDelegate, 
										String sku)
	{
		((AmazonBillingDelegate)amazonBillingDelegate).addSkuToPackageSet(sku);
	}
	
	/**
	 * Always returns false and does not forward to the delegate's onSdkAvailable.
	 */
	public boolean OnSdkAvailable(boolean isSandbox)
	{
		return false;
	}
	
	public boolean InitiateItemDataRequest(Object amazonBillingDelegate)
	{
		AmazonBillingDelegate delegate = (AmazonBillingDelegate)amazonBillingDelegate;
		Log.d(TAG, "AmazonDelegate: Initiate Item Data Request");
		return delegate.initiateItemDataRequest();
	}
	
	public boolean InitiateItemPurchaseRequest(Object amazonBillingDelegate, String packageName)
	{
		return ((AmazonBillingDelegate)amazonBillingDelegate).initiateItemPurchaseRequest(packageName);
	}
	
	public String GetCurrentRequestId(Object amazonBillingDelegate)
	{
		return ((AmazonBillingDelegate)amazonBillingDelegate).getCurrentRequestId();
	}
	
	public String GetCurrentPackageName(Object amazonBillingDelegate)
	{
		return ((AmazonBillingDelegate)amazonBillingDelegate).getCurrentPackageName();
	}
	
	public final String getCurrentUser()
	{
		return this.userId;
	}
	
	
	
	public void setCurrentUser(String userId)
	{
		Log.d(TAG, "Set Current User ID as: " + userId);
		
		this.userId = userId;
	}
	
	
	/**
	 * Native callbacks that inform the application about the results
	 * of the amazon billing requests.
	 */
	public native static void native_onPurchaseRequestSuccessful();
	public native static void native_onPurchaseRequestUnsuccessful();
	public native static void native_onItemDataRequestSuccessful();
	public native static void native_onItemDataRequestUnsuccessful();
	public native static void native_onBadPackageName();
	public native static void native_onUnknownError();
	
	
}
