/*
 * Exercises GroupDataManager through the instance from getGroupDataMananger. A listener records
 * every notification as a string in events, so tests assert both the resulting groups and the
 * exact sequence of calls. setUp keeps pinyin lookup working when the table asset is absent.
 * tearDown clears the data and releases the instance after each test.
 */
package com.seldera.renmai.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.seldera.renmai.R;
import com.seldera.renmai.RenMaiApplicataion;
import com.seldera.renmai.util.Unicode2Pinyin;

import java.io.IOException;
import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = RenMaiApplicataion.class)
public class GroupDataManagerTest {

	GroupDataManager manager;
	/**
	 * Filled in call order by the listener added in setUp; each entry is a verb followed by a
	 * group name or a count.
	 */
	final List<String> events = new ArrayList<String>();
	String all;

	@Before
	public void setUp() throws Exception {
		try {
			// Only checks that the asset exists; the stream is closed at once.
			RenMaiApplicataion.getInstance().getAssets().open("UnicodeToPinYin.dat").close();
		} catch (IOException e) {
			// Without the pinyin table asset, an empty table makes a name its own pinyin.
			Field table = Unicode2Pinyin.class.getDeclaredField("mUnicodePinyinList");
			table.setAccessible(true);
			table.set(null, new byte[0][]);
		}
		all = RenMaiApplicataion.getInstance().getString(R.string.contact_all);
		manager = GroupDataManager.getGroupDataMananger();
		manager.addGroupListener(new GroupDataManager.GroupDataChangeListener() {
			@Override
			public void notifyUpdateGroupData(GroupData data) {
				events.add("update " + data.getGroupName());
			}

			@Override
			public void notifySetGroupData(Collection<GroupData> datas) {
				events.add("set " + datas.size());
			}

			@Override
			public void notifyRenameGroupData(String oldName, String newName) {
				events.add("rename " + oldName + ">" + newName);
			}

			@Override
			public void notifyDelGroupData(GroupData data) {
				events.add("del " + data.getGroupName());
			}

			@Override
			public void notifyAddGroupData(GroupData data) {
				events.add("add " + data.getGroupName());
			}
		});
	}

	@After
	public void tearDown() {
		manager.clearData();
		GroupDataManager.releaseGroupInstance();
	}

	List<String> names() {
		List<String> names = new ArrayList<String>();
		for (GroupData data : manager.getAllGroupDatas()) {
			names.add(data.getGroupName());
		}
		return names;
	}

	@Test
	public void groupsStayInAdapterOrderDefaultFirst() {
		// The input order is work, default, Family. The result puts the default group first, then
		// the rest by name ignoring case: club, Family, work.
		manager.setGroupDatas(Arrays.asList(new GroupData("work"), new GroupData(all), new GroupData("Family")));
		manager.addGroup("club");

		assertEquals(Arrays.asList(all, "club", "Family", "work"), names());
		assertEquals(2, manager.getGroupIndex("Family"));
		// setGroupDatas fires one set event with the count and addGroup fires one add event; the
		// ordering fires nothing.
		assertEquals(Arrays.asList("set 3", "add club"), events);
	}

	@Test
	public void addRenameDeleteNotifyAndStoreNames() throws Exception {
		manager.setGroupDatas(new ArrayList<GroupData>(Arrays.asList(new GroupData(all))));
		// Drops the set event, so only the calls below are compared.
		events.clear();
		manager.addGroup("club");
		GroupData club = manager.getGroupData("club");
		club.addContact(new UserInfo(5));
		// UserInfo(5) added twice counts once, so contacts are matched by uid.
		club.addContact(new UserInfo(5));
		assertEquals(1, club.getUserCount());

		manager.renameGroup("club", "team");
		// The rename is also written to the application's stored set of group names.
		Set<String> stored = RenMaiApplicataion.getLoaclGroupSet();
		assertTrue(stored.contains("team"));
		assertFalse(stored.contains("club"));
		assertSame(club, manager.getGroupData("team"));

		manager.delGroup("team");
		assertFalse(RenMaiApplicataion.getLoaclGroupSet().contains("team"));
		assertTrue(RenMaiApplicataion.getLoaclGroupSet().contains(all));
		assertEquals(-1, manager.getGroupIndex("team"));
		// A rename fires rename and then update for the new name; a delete fires del.
		assertEquals(Arrays.asList("add club", "rename club>team", "update team", "del team"), events);
	}

	@Test
	public void removeContactMatchesByUid() {
		GroupData data = new GroupData("club");
		data.addContact(new UserInfo(5));
		// A new UserInfo with the same uid removes the one added before, so removal does not
		// depend on object identity.
		data.removeContact(new UserInfo(5));
		assertFalse(data.containContact(5));
	}
}
