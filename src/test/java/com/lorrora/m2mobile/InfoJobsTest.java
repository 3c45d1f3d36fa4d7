/*
 * Robolectric tests for the info tab and the four screens its rows open. Each test logs in through
 * loggedInMain, moves to tab 1 and waits for the four summary rows, then clicks a row. The intent
 * that click starts is checked and replayed with buildActivity, so the screen gets the same extras
 * the app gave it. Canned answers are swapped through the replies map to drive the error paths.
 * Results are read from adapters, dialogs and shared preferences.
 */
package com.lorrora.m2mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J6 info summary, J7 messages, J8 travel claims, J9 external events, J10 deputies. */
@RunWith(RobolectricTestRunner.class)
public class InfoJobsTest extends AppTestSupport
{
	/**
	 * Renders an adapter row as "title | description" so one string assertion checks both fields;
	 * the cast throws ClassCastException if the adapter holds anything other than TitleDescItem.
	 */
	private static String row(ListAdapter adapter, int position)
	{
		TitleDescItem item = (TitleDescItem)adapter.getItem(position);
		return item.getTitle() + " | " + item.getDescription();
	}

	/**
	 * Switches to the info tab and waits until its adapter holds four rows, so the row indexes 0
	 * to 3 used by the tests are valid.
	 */
	private InfoView openInfo(MainActivity main)
	{
		showTab(main, 1);
		InfoView info = (InfoView)main.findViewById(R.id.infoMainView);
		waitUntil(() -> info.getAdapter() != null && info.getAdapter().getCount() == 4);
		return info;
	}

	/** The screen an info row opens, started the way the app starts it. */
	private <T extends Activity> T openRow(MainActivity main, InfoView info, int row, Class<T> type)
	{
		// The row is passed as both position and id, and no view is given.
		info.performItemClick(null, row, row);
		// getNextStartedActivity pops the intent; if the click started nothing it returns null and
		// the next line fails with NullPointerException.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Building from the captured intent rather than a bare one gives the screen the extras the
		// click put on it; setup runs create, start and resume.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Same as openRow for a screen started from any activity, with the type inferred from the
	 * caller; the cast is unchecked, so a wrong target type fails only where the result is used.
	 */
	private static <T> T open(Activity from, Class<? extends Activity> type)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return (T)Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void infoTabShowsTheCountsTheServiceComputes()
	{
		MainActivity main = loggedInMain("anna", "secret").get();
		InfoView info = openInfo(main);
		// Each row is built from the counts the service returns; the claims row ends in a newline,
		// which the expected text keeps.
		assertEquals("Messages | messages: 3, new: 2", row(info.getAdapter(), 0));
		assertEquals("Claims | incomplete: 1, sent for approval: 1, approved: 1, paid: 2\n", row(info.getAdapter(), 1));
		assertEquals("External events | not directed: 2", row(info.getAdapter(), 2));
		assertEquals("Deputies | deputies: 1, replacers: 2", row(info.getAdapter(), 3));
		// Two new messages make the info load set this flag; opening the message list clears it
		// again, as the next test checks.
		assertTrue(prefs().getBoolean("NewMessagesFound", false));
	}

	@Test
	public void infoTabLoggedOutOrWithARejectedTicketOpensNothing()
	{
		useStandIn();
		MainActivity main = openMain().get();
		showTab(main, 1);
		InfoView info = (InfoView)main.findViewById(R.id.infoMainView);
		// Logged out, the only row has an empty title and the not-logged text as its description.
		assertEquals(" | " + text(R.string.INFO_NOT_LOGGED), row(info.getAdapter(), 0));

		// commit writes synchronously, so the rebuilt main activity reads this stale login.
		prefs().edit().putString("UserId", "anna").putString("CompanyId", "ACME").putString("Ticket", "stale")
				.putInt("CurrentPagePosition", 1).commit();
		main = openMain().get();
		showTab(main, 2);
		info = openInfo(main);
		// With the ticket rejected the rows still appear, with zero counts and no new-message
		// part.
		assertEquals("Messages | messages: 0", row(info.getAdapter(), 0));
		for (int i = 0; i < 4; i++)
			info.performItemClick(null, i, i);
		// None of the four clicks may start a screen, so the queue of started intents stays empty.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void messagesListNewOnesOnceThenAllAndOpenOne()
	{
		MainActivity main = loggedInMain("anna", "secret").get();
		MessageActivity messages = openRow(main, openInfo(main), 0, MessageActivity.class);
		ListView list = (ListView)messages.findViewById(R.id.infoMessageView);
		waitUntil(() -> list.getAdapter() != null);
		// Only the two new messages come on the first load.
		assertEquals(2, list.getAdapter().getCount());
		TitleDescItem first = (TitleDescItem)list.getAdapter().getItem(0);
		assertEquals("Travel policy update", first.getTitle());
		assertTrue(first.getDescription().matches("\\d\\d\\.\\d\\d\\.2026: The travel policy.*\\.\\.\\."));
		// 12 is the "dd.dd.2026: " prefix, 200 the characters kept from the body and 3 the
		// trailing "...", so this body is cut after 200 characters.
		assertEquals(12 + 200 + 3, first.getDescription().length());
		// New messages carry the email icon on the left and a warning icon on the right.
		assertEquals(android.R.drawable.ic_dialog_email, first.getDrawableLeft());
		assertEquals(android.R.drawable.stat_sys_warning, first.getDrawableRight());
		// Opening the list clears the flag the info tab set.
		assertFalse(prefs().getBoolean("NewMessagesFound", true));

		// Next time all three come, none of them new any more
		MessageActivity again = Robolectric.buildActivity(MessageActivity.class).setup().get();
		ListView all = (ListView)again.findViewById(R.id.infoMessageView);
		waitUntil(() -> all.getAdapter() != null);
		// A second screen, built without the row's intent, loads all three messages; a left
		// drawable of 0 means no icon.
		assertEquals(3, all.getAdapter().getCount());
		assertEquals(0, ((TitleDescItem)all.getAdapter().getItem(0)).getDrawableLeft());

		// a recycled row that showed a new message's icon shows none for an old one
		View recycled = all.getAdapter().getView(1, list.getAdapter().getView(0, null, list), all);
		// The convertView is a row from the first list that showed the new-message icon, so
		// getView has to clear it for an old message.
		assertNull(((TextView)recycled.findViewById(R.id.itemTitleText)).getCompoundDrawables()[0]);

		all.performItemClick(null, 0, 0);
		// Row 0 of the full list opens the single-message screen, which shows the whole text.
		MessageActivitySingle single = open(again, MessageActivitySingle.class);
		assertEquals("Travel policy update", ((TextView)single.findViewById(R.id.titleText)).getText().toString());
		assertTrue(((TextView)single.findViewById(R.id.descrText)).getText().toString().endsWith("by your manager."));
	}

	@Test
	public void travelClaimsShowFourExpandedGroups()
	{
		MainActivity main = loggedInMain("anna", "secret").get();
		TravelClaimActivity claims = openRow(main, openInfo(main), 1, TravelClaimActivity.class);
		ExpandableListView list = (ExpandableListView)claims.findViewById(R.id.infoClaimsView);
		waitUntil(() -> list.getExpandableListAdapter() != null);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals(4, adapter.getGroupCount());
		for (int i = 0; i < 4; i++)
			assertTrue(list.isGroupExpanded(i));
		// Group 3 holds the paid claims and its title carries the date range.
		assertEquals("Paid claims (01.01.2026 - 31.03.2026)", ((Common.ParentItem)adapter.getGroup(3)).title);
		TitleDescItem oulu = (TitleDescItem)adapter.getChild(0, 0);
		assertEquals("Oulu", oulu.getTitle());
		// The child text puts the date range and the totals on two lines.
		assertEquals("10.03.2026 - 11.03.2026:\nTotal 245.50 EUR, to be paid 120.25 EUR", oulu.getDescription());
		assertEquals("Kilometre claim", ((TitleDescItem)adapter.getChild(2, 0)).getTitle());
		assertEquals("Cost claim", ((TitleDescItem)adapter.getChild(3, 0)).getTitle());
		assertEquals("Travel claim", ((TitleDescItem)adapter.getChild(3, 1)).getTitle());
		// A null convertView makes the adapter inflate a fresh row, on which the more image stays
		// invisible.
		View child = adapter.getChildView(0, 0, false, null, list);
		assertEquals("Oulu", ((TextView)child.findViewById(R.id.itemTitleText)).getText().toString());
		assertEquals(View.INVISIBLE, child.findViewById(R.id.moreImage).getVisibility());
	}

	@Test
	public void externalEventsListAndSingle()
	{
		MainActivity main = loggedInMain("anna", "secret").get();
		ExternalEventActivity events = openRow(main, openInfo(main), 2, ExternalEventActivity.class);
		ListView list = (ListView)events.findViewById(R.id.infoExternalEventsView);
		waitUntil(() -> list.getAdapter() != null);
		// The title is the amount with its currency and the merchant; the description is the date
		// and the card name.
		assertEquals("154.30 EUR Hotel Aurora | 10.03.2026: Company Visa", row(list.getAdapter(), 0));
		// An event with no date shows "-" in its place, and its card name is the travel agency.
		assertEquals("420.00 SEK SAS | -: Nordic Travel", row(list.getAdapter(), 1));

		list.performItemClick(null, 1, 1);
		ExternalEventActivitySingle single = open(events, ExternalEventActivitySingle.class);
		assertEquals("Travel agency", ((TextView)single.findViewById(R.id.creditCardNameTitle)).getText().toString());
		assertEquals("Nordic Travel", ((TextView)single.findViewById(R.id.creditCardNameValue)).getText().toString());
		assertEquals("Sweden", ((TextView)single.findViewById(R.id.countryValue)).getText().toString());
		// The EUR amount is the currency amount divided by the rate: 420.00 / 11.20 = 37.50.
		assertEquals("37.50 EUR", ((TextView)single.findViewById(R.id.amountValue)).getText().toString());
		assertEquals("420.00 SEK", ((TextView)single.findViewById(R.id.currencyAmountValue)).getText().toString());
		assertEquals("11.20", ((TextView)single.findViewById(R.id.currencyrateValue)).getText().toString());
		assertEquals("202602", ((TextView)single.findViewById(R.id.invoicingPeriodValue)).getText().toString());
		assertEquals("No", ((TextView)single.findViewById(R.id.crossCheckedValue)).getText().toString());
	}

	@Test
	public void deputiesAndEndingTheAbsence()
	{
		MainActivity main = loggedInMain("anna", "secret").get();
		DeputyActivity deputies = openRow(main, openInfo(main), 3, DeputyActivity.class);
		ListView replacers = (ListView)deputies.findViewById(R.id.infoReplacersView);
		waitUntil(() -> replacers.getAdapter() != null);
		ListView deputyList = (ListView)deputies.findViewById(R.id.infoDeputiesView);
		// Each deputy row puts the date range under the name and lists one role per line, each
		// line ending in a newline.
		assertEquals("Pekka Laine\n(01.03.2026 - 31.03.2026) | Travel claim approving, level 1\nTravel plan approving, level 1\n",
				row(deputyList.getAdapter(), 0));
		assertEquals(2, replacers.getAdapter().getCount());
		// An open-ended absence shows nothing after the dash.
		assertEquals("Liisa Koski\n(15.03.2026 - ) | Travel claim approving, final\n", row(replacers.getAdapter(), 0));
		View endAbsence = deputies.findViewById(R.id.endAbsenceButton);
		assertEquals(View.VISIBLE, endAbsence.getVisibility());

		// Ending the absence asks first; after the positive press the reload empties the replacers
		// and hides the button, while the deputy list stays.
		endAbsence.performClick();
		assertEquals(text(R.string.CONFIRM_END_ABSENCE), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> replacers.getAdapter().getCount() == 0);
		assertEquals(View.GONE, endAbsence.getVisibility());
		assertEquals(1, deputyList.getAdapter().getCount());
	}

	@Test
	public void deputyReplyWithoutDeputiesAfterOneWithThem()
	{
		loggedInMain("anna", "secret");
		// The stored login is all that is used; this screen is built without a row intent.
		ActivityController<DeputyActivity> controller = Robolectric.buildActivity(DeputyActivity.class).setup();
		waitUntil(() -> ((ListView)controller.get().findViewById(R.id.infoReplacersView)).getAdapter() != null);
		// The next GetData answer has an empty replacer list and no deputies; pause and resume
		// make the screen load it.
		replies.put("GetData", "{\"ReturnCode\":0,\"ReplacerItems\":[]}");
		controller.pause().resume();
		ListView replacers = (ListView)controller.get().findViewById(R.id.infoReplacersView);
		waitUntil(() -> replacers.getAdapter() != null);
		assertEquals(0, replacers.getAdapter().getCount());
		// With no deputy items in the answer, the adapter from the first load is dropped rather
		// than emptied.
		assertNull(((ListView)controller.get().findViewById(R.id.infoDeputiesView)).getAdapter());
	}

	/** The screen, started as an info row starts it, ends with the message in place of its spinner. */
	private void failsWith(Class<? extends Activity> type, int message)
	{
		// The controller is not kept; the screen is judged only by the dialog it leaves.
		Robolectric.buildActivity(type).setup();
		// Waits for the latest dialog to be showing with the expected text, which means the
		// progress dialog has been replaced.
		waitUntil(() -> ShadowDialog.getLatestDialog().isShowing() && text(message).equals(dialogMessage()));
		// The class name is the assert message, so a failure names the screen.
		assertFalse(type.getSimpleName(), spinnerShown());
		// Dismissing it keeps this dialog from satisfying the wait for the next screen.
		ShadowDialog.getLatestDialog().dismiss();
	}

	@Test
	public void wrongRepliesShowAnErrorInPlaceOfTheSpinner()
	{
		loggedInMain("anna", "secret");
		List<Class<? extends Activity>> screens = Arrays.asList(MessageActivity.class, TravelClaimActivity.class,
				ExternalEventActivity.class, DeputyActivity.class);
		// A body that is not JSON is reported as an unknown data error.
		replies.put("GetData", "<html>Server error</html>");
		for (Class<? extends Activity> screen : screens)
			failsWith(screen, R.string.DATA_ERROR_MESSAGE_UNKNOWN);
		// ReturnCode 3 is reported as a ticket error.
		replies.put("GetData", "{\"ReturnCode\":3}");
		for (Class<? extends Activity> screen : screens)
			failsWith(screen, R.string.ERROR_MESSAGE_WS_TICKET);
		replies.put("GetData", null);   // the server answers 404
		for (Class<? extends Activity> screen : screens)
			failsWith(screen, R.string.CONNECTION_PROBLEM);
	}
}
