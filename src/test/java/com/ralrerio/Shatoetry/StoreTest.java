/*
 * Checks the in-app store against StandInBillingService and a WordPackBucketServer that serves zip
 * packs from a temporary folder. It covers catalog registration, a purchase the billing service
 * does not complete, restoring an owned pack (download, unzip to external storage, register,
 * enable) and the ringtone feature. Before and After set and clear the bucket endpoint property
 * around each test. Products are added to the billing service before every launch.
 */
package com.ralrerio.Shatoetry;

import static com.ralrerio.Shatoetry.host.Host.engineLog;
import static com.ralrerio.Shatoetry.host.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.ralrerio.Shatoetry.host.Host;
import com.ralrerio.Shatoetry.host.ShatoetryTestRunner;
import com.ralrerio.Shatoetry.host.StandInBillingService;
import com.ralrerio.Shatoetry.host.WordPackBucketServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(ShatoetryTestRunner.class)
public class StoreTest
{
	@Rule
	public TemporaryFolder bucketFolder = new TemporaryFolder();

	/**
	 * JUnit makes a new instance for each test, so products and owned marks never carry over
	 * between tests.
	 */
	private final StandInBillingService mBilling = new StandInBillingService();
	private WordPackBucketServer mBucket;

	@Before
	public void startBucket() throws Exception
	{
		// Titles carry a " (Shatoetry)" suffix that the alerts drop. "Love Words (Shatoetry)"
		// shows as "Love Words" in both the error and the installed message.
		mBilling.addProduct("wordpack01", "Love Words (Shatoetry)", "Words of love", "$0.99");
		mBilling.addProduct("ringtone", "Ringtones (Shatoetry)", "Your poems as ringtones", "$1.99");
		mBucket = new WordPackBucketServer(bucketFolder.getRoot());
		System.setProperty("shatoetry.s3.endpoint", mBucket.url());
	}

	@After
	public void stopBucket()
	{
		mBucket.stop();
		// Clearing the property keeps later tests from reaching a stopped server.
		System.clearProperty("shatoetry.s3.endpoint");
	}

	private void putPack(String sku, String entry, String contents) throws Exception
	{
		// A pack is sku.zip at the bucket root with one entry, whose name is kept when it is
		// unzipped to external storage.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(bucketFolder.getRoot(), sku + ".zip")));
		zip.putNextEntry(new ZipEntry(entry));
		zip.write(contents.getBytes());
		zip.close();
	}

	private static long count(String call)
	{
		return engineLog().stream().filter(call::equals).count();
	}

	// The engine asks for the catalog once the store is up
	private static void waitForCatalog() throws InterruptedException
	{
		ShatoetryActivity.updateProductList();
		// Matching on the joined log's text catches any registration of wordpack01, whatever its
		// trailing values.
		waitFor(() -> engineLog().toString().contains("registerEntryData(wordpack01"));
	}

	private static String latestAlert()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void productListRegistersEachPricedEntryAndNotesTheCatalog() throws Exception
	{
		Host.launch(mBilling, true);

		ShatoetryActivity.updateProductList();
		// The trailing pair reads 0, 0 for a pack not yet restored and 1, 1 after a restore.
		String entry = "registerEntryData(wordpack01, Love Words (Shatoetry), Words of love, $0.99, 0, 0)";
		waitFor(() -> engineLog().contains(entry));

		// Using lastIndexOf against indexOf allows noteCatalogAvailable more than once, as long as
		// a call comes after the entry.
		assertTrue(engineLog().lastIndexOf("noteCatalogAvailable()") > engineLog().indexOf(entry));
		assertTrue(engineLog().contains("registerEntryData(ringtone, Ringtones (Shatoetry), Your poems as ringtones, $1.99, 0, 0)"));
		// Only products the billing service knows are registered.
		assertFalse(engineLog().toString().contains("registerEntryData(wordpack02"));
	}

	@Test
	public void unpaidPurchaseFailsAndInstallsNothing() throws Exception
	{
		putPack("wordpack01", "wordpack01.arc", "love words");
		Host.launch(mBilling, true);
		waitForCatalog();

		// wordpack01 was never marked owned, so the purchase fails. The test expects an error
		// alert, no arc registration and no file on the card.
		ShatoetryActivity.purchaseProduct("wordpack01");
		Host.idle();

		assertEquals("Error: Failed to purchase Love Words.", latestAlert());
		assertFalse(engineLog().toString().contains("registerArcFile"));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "com.ralrerio.Shatoetry/wordpack01.arc").exists());
	}

	@Test
	public void restoreDownloadsUnzipsRegistersAndEnablesAnOwnedPack() throws Exception
	{
		putPack("wordpack01", "wordpack01.arc", "love words");
		// Ownership is marked before launch so the restore finds it.
		mBilling.markOwned("wordpack01");
		Host.launch(mBilling, true);
		waitForCatalog();

		ShatoetryActivity.restorePurchases();
		waitFor(() -> engineLog().contains("setWorkpackEnabled(wordpack01)"));

		File arc = new File(Environment.getExternalStorageDirectory(), "com.ralrerio.Shatoetry/wordpack01.arc");
		assertEquals("love words", new String(Files.readAllBytes(arc.toPath())));
		assertTrue(engineLog().contains("registerArcFile(" + arc.getPath() + ")"));
		assertTrue(engineLog().contains("registerEntryData(wordpack01, Love Words (Shatoetry), Words of love, $0.99, 1, 1)"));
		assertEquals("Installed Love Words!", latestAlert());
	}

	@Test
	public void ringtoneFeatureCountsOnlyOnceInstalledAndEncryptedForThisDevice() throws Exception
	{
		putPack("ringtone", "ringtone.txt", "ringtones");
		mBilling.markOwned("ringtone");
		ShatoetryActivity main = Host.launch(mBilling, true);
		assertEquals(0, ShatoetryActivity.isRingtoneIAPInstalled());

		// Written by hand, not by the security manager: it does not count
		Files.write(new File(main.getFilesDir(), "ringtone.installData").toPath(), "ringtone was purchased! AWESOME!".getBytes());
		assertEquals(0, ShatoetryActivity.isRingtoneIAPInstalled());

		ShatoetryActivity.restorePurchases();
		// The restore installs the ringtone feature without enabling any word pack.
		waitFor(() -> ShatoetryActivity.isRingtoneIAPInstalled() == 1);
		assertFalse(engineLog().toString().contains("setWorkpackEnabled"));
	}
}
