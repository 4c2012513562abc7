/*
 * Tracks a fixed catalog of purchasable word packs and one feature, keyed by SKU, and drives it
 * through Google Play in-app billing and an Amazon S3 download. Binding the billing service leads
 * to start(), which marks owned SKUs as purchased and checks on disk whether each is installed.
 * updateProductList fills in titles and prices on a background task, and registerCatalogData then
 * pushes priced entries to native code. A purchase or restore runs installTask, which downloads
 * and unzips the SKU's archive, then registers the .arc file or the encrypted marker and shows a
 * result dialog.
 */
package com.ralrerio.Shatoetry;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.android.vending.billing.IInAppBillingService;
import com.raldetor.android.BaseManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All shared state lives in m_catalog, and it is read and changed by the billing callbacks, both
 * AsyncTasks and the public entry points alike.
 */
public class IAPManager {
	public static final String RINGTONE_IAP = "ringtone";
	public static final String VALENTINES_DAY = "wordpackvday";
	public static final String HOLIDAY = "wordpackholiday";
	public static final String TREK = "wordpacktrek";
	public static final String SUMMER = "wordpacksummer";
	public static final String HALLOWEEN = "wordpackhalloween";
	public static final String GENERAL_WORDS_1 = "wordpack01";
	public static final String GENERAL_WORDS_2 = "wordpack02";
	public static final String GENERAL_WORDS_3 = "wordpack03";
	public static final String GENERAL_WORDS_4 = "wordpack04";
	public static final String GENERAL_WORDS_5 = "wordpack05";
	public static final String GENERAL_WORDS_6 = "wordpack06";
	public static final String GENERAL_WORDS_7 = "wordpack07";
	public static final String GENERAL_WORDS_8 = "wordpack08";
	public static final String GENERAL_WORDS_9 = "wordpack09";
	
	public static final String SUMMER_IAP = "wordpacksummeriap";
	public static final String HALLOWEEN_IAP = "wordpackhalloweeniap";
	
	/**
	 * Appended by getEntryFeatureFilename, so the ringtone feature's marker file is named
	 * "ringtone.installData".
	 */
	private static final String FEATURE_FILENAME_EXT = ".installData";
	private static final String FEATURE_MESSAGE_POSTFIX = " was purchased! AWESOME!";
	/**
	 * Stripped by getSafeTitle before a title appears in the install and failure dialogs.
	 */
	public static final String IAP_TITLE_POSTFIX = " (Shatoetry)";
	
	private static final String AWS_ACCESS_KEY = "YOUR_AWS_ACCESS_KEY";
	private static final String AWS_SECRET_KEY = "YOUR_AWS_SECRET_KEY";
	/**
	 * Bucket holding one "<sku>.zip" archive per catalog SKU, fetched by installTask.
	 */
	private static final String BASE_S3_BUCKET = "shatoetryandroid";
	
	public enum CatalogEntryType
	{
		/**
		 * Only the first two values are ever assigned to entries in this class.
		 */
		ENTRY_WORDPACK, ENTRY_FEATURE, NUM_ENTRY_TYPES
	};
	
	/**
	 * Non-static inner class, so entries can only be created through an IAPManager instance. price
	 * stays empty until a SKU details response fills it, and registerCatalogData uses that empty
	 * price to skip the entry.
	 */
	public class CatalogEntry
	{
		public String sku = "";
		public String title = "";
		public String description = "";
		public String price = "";
		public Boolean purchased = false;
		public Boolean installed = false;
		public CatalogEntryType entryType = CatalogEntryType.ENTRY_WORDPACK;
		
		/**
		 * Bare entry used to seed the catalog; title, description and price stay empty until
		 * getSkuDetailsTask updates them.
		 */
		public CatalogEntry(String i_sku)
		{
			sku = i_sku;
			purchased = false;
			installed = false;
		}
		
		/**
		 * Used for SKUs that the store reports but the constructor did not seed. entryType keeps
		 * its ENTRY_WORDPACK default.
		 */
		public CatalogEntry(String i_sku, String i_title, String i_description, String i_price, Boolean i_purchased, Boolean i_installed)
		{
			sku = i_sku;
			title = i_title;
			description = i_description;
			price = i_price;
			purchased = i_purchased;
			installed = i_installed;
		}
		
		/**
		 * Removes every occurrence of the postfix, e.g. "Trek Pack (Shatoetry)" becomes "Trek
		 * Pack"; a title without it is returned unchanged.
		 */
		public final String getSafeTitle()
		{
			return title.replace(IAP_TITLE_POSTFIX, "");
		}
	};
	
	/**
	 * Null until onServiceConnected runs, and set back to null on disconnection; every billing
	 * call goes through it.
	 */
	private IInAppBillingService m_billingService = null;
	private Activity m_callingContext = null;
	/**
	 * Keyed by SKU. Lookups by SKU elsewhere assume the key is present, so new SKUs must be added
	 * here or come in through getSkuDetailsTask.
	 */
	private Map<String, CatalogEntry> m_catalog = null;
	/**
	 * An empty string means "not yet computed"; the getters fill these lazily and then cache them.
	 */
	private String m_baseFSPath = "";
	private String m_tempDir = "";
	
	/**
	 * Seeds every known SKU as not purchased and not installed. Only the ringtone entry is a
	 * feature; all others default to word packs.
	 */
	public IAPManager()
	{
		m_catalog = new HashMap<String, CatalogEntry>();
		m_catalog.put(GENERAL_WORDS_1, new CatalogEntry(GENERAL_WORDS_1));
		m_catalog.put(VALENTINES_DAY, new CatalogEntry(VALENTINES_DAY));
		m_catalog.put(HOLIDAY, new CatalogEntry(HOLIDAY));
		m_catalog.put(TREK, new CatalogEntry(TREK));
		m_catalog.put(SUMMER, new CatalogEntry(SUMMER));
		m_catalog.put(HALLOWEEN, new CatalogEntry(HALLOWEEN));
		m_catalog.put(GENERAL_WORDS_2, new CatalogEntry(GENERAL_WORDS_2));
		m_catalog.put(GENERAL_WORDS_3, new CatalogEntry(GENERAL_WORDS_3));
		m_catalog.put(GENERAL_WORDS_4, new CatalogEntry(GENERAL_WORDS_4));
		m_catalog.put(GENERAL_WORDS_5, new CatalogEntry(GENERAL_WORDS_5));
		m_catalog.put(GENERAL_WORDS_6, new CatalogEntry(GENERAL_WORDS_6));
		m_catalog.put(GENERAL_WORDS_7, new CatalogEntry(GENERAL_WORDS_7));
		m_catalog.put(GENERAL_WORDS_8, new CatalogEntry(GENERAL_WORDS_8));
		m_catalog.put(GENERAL_WORDS_9, new CatalogEntry(GENERAL_WORDS_9));
		m_catalog.put(SUMMER_IAP, new CatalogEntry(SUMMER_IAP));
		m_catalog.put(HALLOWEEN_IAP, new CatalogEntry(HALLOWEEN_IAP));
		
		CatalogEntry ringtoneEntry = new CatalogEntry(RINGTONE_IAP);
		ringtoneEntry.entryType = CatalogEntryType.ENTRY_FEATURE;
		m_catalog.put(RINGTONE_IAP, ringtoneEntry);
	}
	
	/**
	 * Spaces become underscores before the extension is added, e.g. "my pack" gives
	 * "my_pack.installData".
	 */
	public static String getEntryFeatureFilename(String entrySku)
	{
		String result = entrySku;
		result = result.replace(' ', '_');
		result += FEATURE_FILENAME_EXT; 
		
		return result;
	}
	
	/**
	 * E.g. "ringtone" gives "ringtone was purchased! AWESOME!". This text is stored in the
	 * encrypted marker, and the existence check looks for the same text.
	 */
	public static String getEntryFeatureMessage(String entrySku)
	{
		String result = entrySku;
		result += FEATURE_MESSAGE_POSTFIX; 
		
		return result;
	}
	
	/**
	 * Must run before shutdown, which unbinds the same connection.
	 */
	public void start(Activity callingContext)
	{
		// Keep a reference to the calling context
		m_callingContext = callingContext;
		
		// Bind to the service.
		Intent iab = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		iab.setPackage("com.android.vending");
		// Binding is asynchronous. The start() call just below may run before m_billingService is
		// set, in which case its exception is caught and logged, and onServiceConnected calls
		// start() again once the binder arrives.
		m_callingContext.bindService(iab, m_serviceConn, Context.BIND_AUTO_CREATE);
		
		// Try and start
		start();
	}
	
	private void start()
	{
		try
		{		
			// API version 3, "inapp" items and a null continuation token return the owned SKUs in
			// a single page.
			Bundle ownedItems = m_billingService.getPurchases(3, m_callingContext.getPackageName(), "inapp", null);
			
			int response = ownedItems.getInt("RESPONSE_CODE");
			// A response code of 0 is the billing API's success value; any other code leaves the
			// catalog untouched.
			if (response == 0)
			{
			   ArrayList<String> ownedSkus =
			      ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			 
			   for (String inAppPurchaseData : ownedSkus)
			   {		   
				   CatalogEntry curEntry = m_catalog.get(inAppPurchaseData);
				   curEntry.purchased = true;
				   
				   // Ownership comes from the store, but installed comes from local files, so an
				   // owned pack whose archive was never unpacked stays purchased but not
				   // installed.
				   curEntry.installed = isSkuInstalled(inAppPurchaseData);
				   
				   Log.d("IAPManager", "Owned product: " + curEntry.sku);
			   }
			   
			   //Resave arc data if the activity is initialized
			   ShatoetryActivity activity = (ShatoetryActivity) m_callingContext;
			   // Arc registration is deferred when the activity has not finished initializing;
			   // otherwise installed content is re-registered at once.
			   if (activity.m_initialized)
				   registerArcData();
			} 
		}
		catch (RemoteException e)
		{
			Log.d("IAPManager", "start - Failed to start. RemoteException: " + e.getMessage());
		}
		catch (Exception e)
		{
			Log.d("IAPManager", "start - Failed to start. Exception: " + e.getMessage());
		}
	}
	
	public String getBaseFSPath()
	{
		// Builds the external storage root joined with the package name; installTask unzips into
		// this directory, and .arc files are looked up there.
		if (m_baseFSPath.length() == 0)
		{
			m_baseFSPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + BaseManager.theGlobalManagers.context.getPackageName();
		}
		
		return m_baseFSPath;
	}
	
	public String getTempDir()
	{
		if (m_tempDir.length() == 0)
		{
			// The trailing separator lets installTask append the zip name directly.
			m_tempDir = BaseManager.theGlobalManagers.context.getFilesDir().getAbsolutePath() + File.separatorChar;
		}
		
		return m_tempDir;
	}
	
	public void shutdown()
	{
		// Unbind from the service
		m_callingContext.unbindService(m_serviceConn);
	}
	public void updateProductList()
	{
		 // Queries every catalog key in one request; the response is handled on the UI thread by
		 // getSkuDetailsTask.onPostExecute.
		 ArrayList<String> skuList = new ArrayList<String> (m_catalog.keySet());
		 Bundle querySkus = new Bundle();
		 querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		 
		 new getSkuDetailsTask().execute(querySkus);

	}
	
	private void registerCatalogData()
	{
		for (CatalogEntry curCatEntry : m_catalog.values()) 
		{
			// An empty price means no details arrived for this SKU, so it is not sent to native
			// code.
			if (curCatEntry.price.length() != 0)
			{
				registerCatalogEntry(curCatEntry);
			}
		}
		// Runs even when no entry was registered, so native code is always told the catalog pass
		// finished.
		noteCatalogAvailable();
	}
	
	/**
	 * Only installed entries are registered; word packs by their .arc path, features by rewriting
	 * their encrypted marker.
	 */
	public void registerArcData()
	{
		Log.v("IAPManager", "Registering Arc Data");
				
		 for (CatalogEntry curCatEntry : m_catalog.values()) 
		 {		 		
			Log.v("IAPManager", "Product: " + curCatEntry.sku);
			 		
		 	if (curCatEntry.installed)	 		
		 	{
		 		Log.v("IAPManager", "Is Installed");
		 		
		 		if (curCatEntry.entryType == CatalogEntryType.ENTRY_WORDPACK)
		 		{
						String baseFSPath = getBaseFSPath();
						// Same "<base>/<sku>.arc" path that isSkuInstalled checks and that
						// installTask expects the archive to contain.
						String arcFilePath = baseFSPath + File.separatorChar + curCatEntry.sku + ".arc";
						ShatoetryActivity.registerArcFile(arcFilePath);
				}
		 		else
		 		{
		 			registerEncryptedInstallData(curCatEntry.sku);
		 		}
		 	}
		 }
	}
	
	public void purchaseProduct(String sku)
	{
		CatalogEntry productToPurchase = m_catalog.get(sku);
		
		// An already-owned SKU skips the billing flow and is only downloaded again.
		if(productToPurchase.purchased)
		{
			// We've already purchased this product before (i.e. restore) we only want to 
			// install it
			installProduct(sku);
		}
		else
		{
			// We've never purchased this item. Let's do some purchasing.
			boolean fail = false;
			try
			{
				Bundle buyIntentBundle = m_billingService.getBuyIntent(3, m_callingContext.getPackageName(), sku, "inapp", null);
				
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// The purchase result goes to the calling activity's onActivityResult under this
				// request code; nothing in this class reads it.
				Integer requestCode = 6666;
				m_callingContext.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
			}
			catch(RemoteException e)
			{
				Log.v("purchaseIAP", e.getMessage());
				fail = true;
			}
			catch(IntentSender.SendIntentException e)
			{
				Log.v("purchaseIAP", e.getMessage());
				fail = true;
			}
			catch(Exception e)
			{
				Log.v("IAPManager", "purchaseProduct - Exception: " + e.getMessage());
				fail = true;
			}
			
			// Any failure to obtain or launch the buy intent ends in the error dialog, and the
			// entry stays unpurchased.
			if(fail)
			{
				purchaseFailed(sku);
			}
		}
	}
	
	public ArrayList<CatalogEntry> getAvailableProducts()
	{
		// A new list each call, but it holds the same CatalogEntry objects, so changes to them
		// reach the catalog.
		return new ArrayList<CatalogEntry>(m_catalog.values());
	}
	
	/**
	 * Marks the SKU purchased before the download, so a failed install still lets restorePurchases
	 * retry it.
	 */
	public void installProduct(String sku)
	{
		// install product data here
		m_catalog.get(sku).purchased = true;
	
		new installTask().execute(sku);
	}
	
	public void purchaseFailed(String sku)
	{  
	  // Non-cancelable dialog that needs the calling activity as its window context.
	  AlertDialog.Builder builder = new AlertDialog.Builder(m_callingContext);
	  builder.setMessage("Error: Failed to purchase " + m_catalog.get(sku).getSafeTitle() + ".")
	       .setCancelable(false)
	       .setPositiveButton("Ok", new DialogInterface.OnClickListener() 
	       {
	           public void onClick(DialogInterface dialog, int id) 
	           {
	                dialog.dismiss();
	           }
	       });
	  AlertDialog alert = builder.create();
	  
	  alert.show();
	}
	
	/**
	 * Starts one installTask per purchased entry, and each one shows its own result dialog.
	 */
	public void restorePurchases()
	{
		// For each purchased catalog entry, re-install
		for (CatalogEntry curCatEntry : m_catalog.values()) 
		{
		 	if (curCatEntry.purchased)	 		
		 	{
		 		installProduct(curCatEntry.sku);
		 	}
		}
 	}
	
	
	/**
	 * Unknown SKUs count as not installed. Word packs are checked by their .arc file, features by
	 * their encrypted marker.
	 */
	private boolean isSkuInstalled(String sku)
	{
		boolean result;
		
		if (!m_catalog.containsKey(sku))
		{
			result = false;
		}
		else
		{
			CatalogEntry targetEntry = m_catalog.get(sku);
		
			if (targetEntry.entryType == CatalogEntryType.ENTRY_WORDPACK)
			{
				String baseFSPath = getBaseFSPath();
				File returnFileObj = new File(baseFSPath + File.separatorChar + sku + ".arc");
	       	
				result = returnFileObj.exists();
			}
			else
			{
				result = doesEncryptedInstallDataExist(sku);
			}
		}
	
		return result;
	}
	
	/**
	 * Writes the marker that doesEncryptedInstallDataExist checks, using the same filename and
	 * message pair.
	 */
	private void registerEncryptedInstallData(String entrySku)
	{
	   	com.raldetor.android.SecurityManager secMan = BaseManager.theGlobalManagers.securityManager;
	   	secMan.createEncryptedFileWithMsg(getEntryFeatureFilename(entrySku), getEntryFeatureMessage(entrySku));
	}
	
	public boolean doesEncryptedInstallDataExist(String entrySku)
	{
	   	com.raldetor.android.SecurityManager secMan = BaseManager.theGlobalManagers.securityManager;
	   	return (secMan.doesEncryptedFileWithMsgExist(getEntryFeatureFilename(entrySku), getEntryFeatureMessage(entrySku)));
	}
	
	/**
	 * Native code takes ints, so each flag is passed as 1 or 0.
	 */
	public static void registerCatalogEntry(CatalogEntry entry)
	{
	    int purchased = entry.purchased ? 1 : 0;
	    int installed = entry.installed ? 1 : 0;
	    
		registerEntryData(entry.sku, entry.title, entry.description, entry.price, purchased, installed);
	}
    
    private static native void registerEntryData(String sku, String title, String description, String price, int is_purchased, int is_installed);
    private static native void noteCatalogAvailable();
    
    /**
     * Downloads and unpacks one SKU off the UI thread. doInBackground returns the SKU on success
     * or null on failure, and onPostExecute turns that into registration and a dialog.
     */
    private class installTask extends AsyncTask<String, Void, String> {
    	private static final int DOWNLOAD_BUFFER_SIZE = 1024;
    	/**
    	 * Resolved when the task is constructed, which happens on the calling thread in
    	 * installProduct.
    	 */
    	private final String TEMP_DIR = getTempDir();
    	// sku being installed, kept for the failure message
    	private String m_installSku = null;
    	
    	protected String doInBackground(String... params) {
    		String returnString = null;
    		
    		String sku = params[0];
    		m_installSku = sku;
    		
    		//create aws client
            AWSCredentials myCredentials = new BasicAWSCredentials(
            		IAPManager.AWS_ACCESS_KEY, 
            		IAPManager.AWS_SECRET_KEY);
            
            AmazonS3 s3client = new AmazonS3Client(myCredentials);
            // The S3 endpoint can be overridden through this system property; without it the
            // client keeps its default endpoint.
            if (System.getProperty("shatoetry.s3.endpoint") != null)
            	s3client.setEndpoint(System.getProperty("shatoetry.s3.endpoint"));
            String S3FileName = sku + ".zip";
            
            //grab zip from aws
            S3Object s3file = s3client.getObject(IAPManager.BASE_S3_BUCKET, S3FileName);
            
            String tempZipPath = TEMP_DIR;
            tempZipPath += S3FileName;
            
            //download to local path
            S3ObjectInputStream input = null;
            File zipFile = null;
			FileOutputStream output = null;
			boolean downloadSucceeded = false;
			
			try {
				input = s3file.getObjectContent();
				zipFile = new File(tempZipPath);
				// Removing any leftover zip first lets createNewFile succeed. If it still returns
				// false, nothing is written and downloadSucceeded stays false.
				zipFile.delete();
				
				if (zipFile.createNewFile())
				{
					output = new FileOutputStream(zipFile);
					
					byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
					int numBytesRead = -1;
					
					// Copies the stream in 1 KB chunks until read returns -1 at end of stream.
					while((numBytesRead = input.read(buffer)) != -1)
					{
						output.write(buffer, 0, numBytesRead);
					}
					
					output.flush();
					output.close();
					
					downloadSucceeded = true;
				}
				
				input.close();

			} catch (FileNotFoundException e) {
				Log.v("downloadData", e.getMessage());
			} catch (IOException e) {
				Log.v("downloadData", e.getMessage());
			} finally {
				if (null != input) {
					try {
						input.close();
					} catch (IOException e) {
						Log.v("downloadData", e.getMessage());
					}
				}
			}

            //unzip
            boolean unzipSucceeded = false;
            // Unzipping is skipped entirely when the download did not complete.
            if (downloadSucceeded)
            {
            	ZipInputStream zipInput = null;
	            ZipEntry curEntry = null;
	            FileOutputStream fileOut = null;
	            byte[] buffer = new byte[32768];
	            int count = -1;
	            String baseFSPath = getBaseFSPath();
            	try 
            	{    
            		zipInput = new ZipInputStream(new FileInputStream(zipFile));
            		
            		curEntry = null;
            		while ((curEntry = zipInput.getNextEntry()) != null)
            		{
            			String fileName = curEntry.getName();
            			Log.v("IAPManager", "Unzipping File: " + fileName);
            		    
            			// Each entry's path is resolved under the base directory, and its parent
            			// folders are created first.
            			File newFile = new File(baseFSPath, fileName);
            		    new File(newFile.getParent()).mkdirs();
            		    
            		    // Removing an existing file lets a reinstall overwrite it cleanly.
            		    if (newFile.exists())
            		    	newFile.delete();
            		   
            		    fileOut = new FileOutputStream(newFile);
            		   
            		    while ((count = zipInput.read(buffer)) != -1)
            		    {
            		        fileOut.write(buffer, 0, count);
            		    }
            		    
            		    fileOut.close();
            		}
            		
            		// Reached only if every entry was written without an IOException; a failure
            		// partway through leaves the files already extracted in place.
            		unzipSucceeded = true;
            	} catch (FileNotFoundException e) {
    				Log.v("unzipData", e.getMessage());
    			} catch (IOException e) {
    				Log.v("unzipData", e.getMessage());
    			} finally {
    				try {
    					if (null != zipInput) {
    						zipInput.close();
    					}
    					
    					if (null != fileOut) {
    						fileOut.close();
    					}
    				} catch (IOException e) {
    					Log.v("unzipData", e.getMessage());
    				}
    			}
            }
        
        	// The temporary zip is removed whether or not unzipping worked.
        	if (zipFile.exists())
        		zipFile.delete();
            
            //the unzip succeeded
            if (unzipSucceeded)
            {
            	returnString = sku;
            	// Marked installed here so a later registerCatalogData in onPostExecute reports
            	// installed = 1.
            	m_catalog.get(sku).installed = true;
            }

    		return returnString;
    	}

    	/**
    	 * Runs on the UI thread, so native registration and dialogs happen here rather than in
    	 * doInBackground.
    	 */
    	protected void onPostExecute(String result) 
    	{
    		Log.v("IAPManager", "Install task completed");
    		if (result != null)
    		{
    			Log.v("IAPManager", "Installed: " + result);
    			CatalogEntry curEntry = m_catalog.get(result);
    			if (curEntry.entryType == CatalogEntryType.ENTRY_WORDPACK)
    			{
					String baseFSPath = getBaseFSPath();
	        		String arcPath = baseFSPath + File.separatorChar + result + ".arc";
		
	        		ShatoetryActivity.registerArcFile(arcPath);
	        		// Re-registers all priced entries so native code sees this SKU's new installed
	        		// flag.
	        		registerCatalogData();
	        		// Only word packs are enabled this way; features just get their encrypted
	        		// marker.
	        		ShatoetryActivity.setWorkpackEnabled(result);
    			}
    			else
    			{
	        		registerEncryptedInstallData(result);
	        		registerCatalogData();	   	 		
    			}

        		 AlertDialog.Builder builder = new AlertDialog.Builder(m_callingContext);
        		 builder.setMessage("Installed " + m_catalog.get(result).getSafeTitle() + "!")
        		    .setCancelable(false)
        		    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        		       public void onClick(DialogInterface dialog, int id) {
        		       		dialog.dismiss();
        		       	}
        		   });
        		 AlertDialog alert = builder.create();
            
        		 alert.show();
    		}
    		else
    		{
    			Log.v("IAPManager", "Install task failed");
	           AlertDialog.Builder builder = new AlertDialog.Builder(m_callingContext);
	           builder.setMessage("Error: Failed to install " + m_catalog.get(m_installSku).getSafeTitle() + ".")
	               .setCancelable(false)
	               .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                        dialog.dismiss();
	                   }
	               });
	           
	           AlertDialog alert = builder.create();
	           alert.show();
    		}
		}
    }
    
    /**
     * Fetches store titles, descriptions and prices in the background and merges them into the
     * catalog on the UI thread.
     */
    private class getSkuDetailsTask extends AsyncTask<Bundle, Void, Bundle> 
    {    
	    
		protected Bundle doInBackground(Bundle... params) 
		{
			Bundle result = null;
	
			try
			{		
				
				// Any failure returns null, which onPostExecute treats as response -1.
				result = m_billingService.getSkuDetails(3, m_callingContext.getPackageName(), "inapp", params[0]);
			}
			catch (RemoteException e)
			{
				Log.d("IAPManager", "getSkuDetailsTask - Failed to doInBackground. RemoteException: " + e.getMessage());
			}
			catch (Exception e)
			{
				Log.d("IAPManager", "getSkuDetailsTask - Failed to doInBackground. Exception: " + e.getMessage());
			}
	
			return result;
		}
	
		
		protected void onPostExecute(Bundle skuDetails) 
		{
			int response = -1;
			try
			{
				// A null bundle throws here. The exception is swallowed and response stays -1, so
				// the default branch runs.
				response = skuDetails.getInt("RESPONSE_CODE");
			}
			catch (Exception e)
			{
				
			}
			
			switch (response)
			{
				case 0:
				{
					ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
					for (String thisResponse : responseList)
					{
						try
						{
							// Each detail is a JSON string; a malformed one is logged and skipped
							// while the rest are still processed.
							JSONObject objResponse = new JSONObject(thisResponse);
							String sku = objResponse.getString("productId");
							
							if (m_catalog.containsKey(sku))
							{
								CatalogEntry curEntry = m_catalog.get(sku);
								curEntry.title = objResponse.getString("title");
								curEntry.description = objResponse.getString("description");
								curEntry.price = objResponse.getString("price");
	
								Log.d("IAPManager", "Catalog update: Title: " + curEntry.title + " description: " + curEntry.description + " price: " + curEntry.price);
							}
							else
							{
								CatalogEntry curEntry;
								// A SKU the store knows but the catalog did not gets added as an
								// unpurchased, uninstalled word pack.
								curEntry = new CatalogEntry(objResponse.getString("productId"), objResponse.getString("title"), objResponse.getString("description"), objResponse.getString("price"), false, false);
								m_catalog.put(curEntry.sku, curEntry);
							}
						}
						catch (JSONException e)
						{
							Log.d("IAPManager", "getSkuDetailsTask - Failed in onPostExecute. Exception: " + e.getMessage());
						}
					}
					break;
				}
				default:
					break;
			} 
			
			// Runs for every response code, so native code is notified even when the query failed
			// and only earlier prices exist.
			registerCatalogData();
    	}    	
    }
	
    private ServiceConnection m_serviceConn = new ServiceConnection() {
       @Override
       public void onServiceDisconnected(ComponentName name) {
    	   // Later billing calls will fail until the service connects again.
    	   m_billingService = null;
       }

       @Override
       public void onServiceConnected(ComponentName name, 
          IBinder service) {
    	   m_billingService = IInAppBillingService.Stub.asInterface(service);
    	   
    	   // Re-runs the owned-items query now that the binder exists; this covers the early
    	   // start() call made before binding completed.
    	   start();
       }
    };

    
}
