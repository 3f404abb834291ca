/*
 * Tests AppMarketActivity, whose answers reach UnityPlayer.messages as a header message
 * "label:count" followed by count packet messages. The packets' arguments joined in order give the
 * JSON body. answers() rebuilds the complete answers from the shared list, and answer(i, label)
 * waits for the i-th one and checks its label. setUp's own answer takes index 0, so each test's
 * answers start at index 1. The billing test compares the SKU details with the catalogue in
 * stubs/data/app-market.json.
 */
package jp.co.valvilio.appmarket.unitysdk;

import static jp.jalvevik.sdk.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app-market activity as Unity calls it, through the licence and billing stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AppMarketActivityTest {

	private AppMarketActivity market;

	@Before
	public void setUp() throws Exception {
		// Answers can arrive from other threads, so the list is cleared under the same lock that
		// answers() reads it under.
		synchronized (UnityPlayer.messages) {
			UnityPlayer.messages.clear();
		}
		market = Robolectric.buildActivity(AppMarketActivity.class).setup().get();
		market.setUp("public-key", "Market", "OnMarket");
		// setUp answers with an empty JSON array as answer 0.
		assertEquals(0, new JSONArray(answer(0, "setUp")).length());
	}

	/** The answers sent to Unity so far: each header "label:count" with its packets joined. */
	private static List<String[]> answers() {
		List<String[]> answers = new ArrayList<>();
		synchronized (UnityPlayer.messages) {
			List<String[]> sent = UnityPlayer.messages;
			for (int i = 0; i < sent.size(); i++) {
				// A header such as "error:2" gives the label "error" and a count of 2, meaning
				// packets sit at positions i+1 and i+2.
				String[] header = sent.get(i)[2].split(":");
				int count = Integer.parseInt(header[1]);
				// An answer whose packets have not all arrived is left out, so answer() keeps
				// waiting. For example, a header at i=5 with count 2 needs a size of at least 8;
				// at size 7, 5+2 >= 7 stops the scan.
				if (i + count >= sent.size()) {
					break;
				}
				StringBuilder body = new StringBuilder();
				for (int p = 1; p <= count; p++) {
					body.append(sent.get(i + p)[2]);
				}
				// The packet count is kept as the third element so the long-answer test can check
				// how many packets were used.
				answers.add(new String[] {header[0], body.toString(), String.valueOf(count)});
				// Skipping the packets here and then the loop's own increment puts i on the next
				// header.
				i += count;
			}
		}
		return answers;
	}

	/** Waits for the answer at this position and checks its label; gives its body. */
	private static String answer(int index, String label) throws Exception {
		// answers() is rebuilt on every call, so each read sees the messages sent so far.
		await(() -> answers().size() > index);
		assertEquals(label, answers().get(index)[0]);
		return answers().get(index)[1];
	}

	@Test
	public void licenceIsInitialisedByPolicyAndAlwaysRefused() throws Exception {
		market.checkLicense();
		// A licence check before any initLicense is an error whose first element names
		// checkLicense.
		assertEquals("checkLicense", new JSONArray(answer(1, "error")).getString(0));

		market.initLicense("StrictPolicy");
		assertEquals(0, new JSONArray(answer(2, "initLicense")).length());
		market.initLicense("ServerManagedPolicy");
		assertEquals(0, new JSONArray(answer(3, "initLicense")).length());
		market.checkLicense();
		// After ServerManagedPolicy is chosen, the check answers [true,false].
		assertEquals("[true,false]", new JSONArray(answer(4, "checkLicense")).toString());

		market.initLicense("LaxPolicy");
		JSONArray error = new JSONArray(answer(5, "error"));
		assertEquals("initLicense", error.getString(0));
		// A policy name other than the two accepted ones is an error that quotes the name.
		assertTrue(error.getString(1).startsWith("unexpected error invalid policyName LaxPolicy"));
	}

	@Test
	public void billingAnswersUnpaid() throws Exception {
		market.queryInventory();
		// Before initBilling, queryInventory reports a null helper and the other billing calls
		// report "has not".
		assertTrue(answer(1, "error").contains("helper is null"));
		market.launchPurchaseFlow("gem", "payload");
		assertTrue(answer(2, "error").contains("has not"));
		market.launchSubscriptionPurchaseFlow("vip", "payload");
		assertTrue(answer(3, "error").contains("has not"));
		market.querySkuDetails(new String[] {"gem"});
		assertTrue(answer(4, "error").contains("has not"));
		market.consume("gem");
		assertTrue(answer(5, "error").contains("has not"));

		market.initBilling();
		assertEquals(0, new JSONArray(answer(6, "initBilling")).getJSONObject(0).getInt("response"));
		market.queryInventory();
		JSONArray inventory = new JSONArray(answer(7, "queryInventory"));
		assertEquals(0, inventory.getJSONObject(1).getJSONArray("purchases").length());
		market.querySkuDetails(new String[] {"katana_gold", "castle_pass", "rice_bale"});
		JSONArray details = new JSONArray(answer(8, "querySkuDetails"));
		assertEquals(0, details.getJSONObject(0).getInt("response"));
		// The path is relative to the working directory. Only katana_gold and castle_pass are
		// taken from the catalogue; the size check makes sure both exist, and rice_bale must not
		// appear in the details.
		JSONArray catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/app-market.json")),
				StandardCharsets.UTF_8)).getJSONArray("items");
		JSONObject expected = new JSONObject();
		for (int i = 0; i < catalogue.length(); i++) {
			String sku = catalogue.getJSONObject(i).getString("productId");
			if (sku.equals("katana_gold") || sku.equals("castle_pass")) {
				expected.put(sku, catalogue.getJSONObject(i));
			}
		}
		assertEquals(2, expected.length());
		assertEquals(expected.toString(), details.getJSONObject(1).toString());
		market.launchPurchaseFlow("gem", "payload");
		JSONArray purchase = new JSONArray(answer(9, "launchPurchaseFlow"));
		assertEquals(1, purchase.length());
		// Purchase and consume each answer with one object whose response is not 0.
		assertTrue(purchase.getJSONObject(0).getInt("response") != 0);
		market.launchSubscriptionPurchaseFlow("vip", "payload");
		assertEquals(1, new JSONArray(answer(10, "launchSubscriptionPurchaseFlow")).length());
		market.consume("gem");
		assertTrue(new JSONArray(answer(11, "consume")).getJSONObject(0).getInt("response") != 0);
	}

	@Test
	public void aSecondRequestBeforeTheAnswerIsRefused() throws Exception {
		market.initBilling();
		market.queryInventory();
		// The refusal's packet comes from its own thread: let it arrive before set-up answers.
		for (int i = 0; i < 500 && UnityPlayer.messages.size() < 4; i++) {
			Thread.sleep(10);
		}
		JSONArray refused = new JSONArray(answer(1, "error"));
		assertEquals("queryInventory", refused.getString(0));
		assertEquals("blocked. duplicated request.", refused.getString(1));
		// The refusal is answer 1 and the initBilling answer comes after it as answer 2.
		answer(2, "initBilling");
	}

	@Test
	public void aLongAnswerArrivesInPacketsInOrder() throws Exception {
		StringBuilder name = new StringBuilder();
		// Twelve hundred digits, 0 to 9 repeated, make the error long enough to split into more
		// than one packet.
		for (int i = 0; i < 1200; i++) {
			name.append(i % 10);
		}
		market.initLicense(name.toString());
		JSONArray error = new JSONArray(answer(1, "error"));
		assertTrue(error.getString(1).endsWith(name.toString()));
		// The error answer must have been sent as exactly two packets, and the body joined from
		// them must still end with the whole name.
		assertEquals("2", answers().get(1)[2]);
	}
}
