/*
 * Holds the whole game state in static fields: party units, pets, bag items and equipment,
 * finished events, tasks, scene settings and save-slot summaries. It moves that state between text
 * tables, live objects and RMS record stores. Tables parsed from the /bin resources feed
 * createRole, initRole and initPet, which build Unit and LevelBuffer objects and mirror them into
 * roleSaves and petSaves by shared reference. saveGame serializes those records and the flat lists
 * into one record per slot store, and loadGame reads them back in the same field order before
 * loadSlotByLabel rebuilds roles and pets from the restored ids. loadSceneAndRoleTables has to run
 * before any role is created, because indexOfRole and roleNames depend on it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameSaveData {

	/**
	 * Written as the first byte of a slot record and read back by loadGame; resetSession sets it
	 * back to 1.
	 */
	public static byte phase = 1;

	/**
	 * Second byte of a slot record, saved and restored beside phase.
	 */
	public static byte gameLevel = 1;

	/**
	 * Column 3 of the sn.bin row of the current scene. It stays null when loadSceneData finds no
	 * row.
	 */
	public static String mapName;

	/**
	 * Column 2 of the current scene row, as an int.
	 */
	public static int sceneColor;

	/**
	 * Value of the "default" key in sn.bin, read by loadSceneAndRoleTables.
	 */
	public static short defaultScene;

	/**
	 * Saved as a short right after gameLevel and restored by loadGame.
	 */
	public static short currentScene;

	/**
	 * Column 5 of the scene row as a comma list, or null when that column is "-1".
	 */
	public static short[] encounterIds;

	/**
	 * Column 6 of the scene row as bytes, or null when that column is "-1".
	 */
	public static byte[] enemyCountRange;

	/**
	 * Decimal text of the last scene id that loadSceneData resolved to a map.
	 */
	public static String sceneIdText;

	/**
	 * Party in walking order. Index 0 is the leader whose trail the others follow. addRole and
	 * getRecruitedRoles grow it one entry at a time; setActiveParty and resetSession cut it back
	 * to the leader.
	 */
	public static Unit[] roles;

	/**
	 * Ids of the party roles, stored as bytes in a slot record; loadSlotByLabel creates one role
	 * for each entry.
	 */
	public static byte[] roleIds;

	/**
	 * Bag rows of {itemId, count}. addItem caps a count at 99 and removeItem drops rows whose
	 * count falls to 0 or below.
	 */
	public static short[][] items;

	/**
	 * Equipment bag split into eight slots by the 1-based slot column of equip.bin. equips has the
	 * same shape, and both are always changed together.
	 */
	public static short[][] equipIds;

	/**
	 * Equipment objects that match equipIds entry for entry, holding the per-piece values that
	 * saveGame writes.
	 */
	public static Equipment[][] equips;

	/**
	 * Slot of the running game, where saveGame writes after a purchase: 0 to 2 the progress
	 * slots, 3 the store of the next playthrough.
	 */
	public static byte currentSlot;

	/**
	 * Trail length that computeFollowerGap divides among the followers.
	 */
	static byte trailLength = 15;

	/**
	 * Number of trail steps between consecutive followers; syncFollowers and syncFollowersFull
	 * multiply it by the follower's position.
	 */
	public static byte followerGap = 0;

	public static int money;

	/**
	 * Saved and restored as a short count followed by shorts; resetSession and clearRuntimeData
	 * set it to null.
	 */
	public static short[] removedRoleIds;

	/**
	 * Persisted like removedRoleIds and cleared by the same resets.
	 */
	public static short[] openedBoxIds;

	/**
	 * Finished event ids without duplicates. addEventOnce adds to it, reopenEvent removes from it,
	 * and it is null while no event has finished.
	 */
	public static short[] finishedEvents;

	/**
	 * Column 0 of role.bin in file order. indexOfRole searches it, and roleNames, roleDescs and
	 * roleImages share its indexes.
	 */
	private static int[] roleIdTable;

	/**
	 * Column 1 of role.bin. Entry 0 is overwritten by the leader name stored last in a slot
	 * record.
	 */
	public static String[] roleNames;

	/**
	 * Column 3 of role.bin, where "-1" has already been replaced by an empty string.
	 */
	private static String[] roleDescs;

	/**
	 * Column 2 of role.bin, the image entry that createRole splits to find the image path.
	 */
	public static String[] roleImages;

	/**
	 * Values of the roleSmallBody, roleFlyBody and roleSmallFlyBody keys of role.bin.
	 */
	public static String roleSmallBody;

	public static String roleFlyBody;

	public static String roleSmallFlyBody;

	/**
	 * Save records for roles, keyed by roleId. initRole reads them and mergeRoleSaves updates them
	 * by sharing array references with the live Unit.
	 */
	public static RoleSave[] roleSaves;

	/**
	 * Set by loadGame after a read from any store except winStore.
	 */
	public static boolean loadedFromSave;

	/**
	 * Item columns held in parallel arrays filled once by loadItems; indexOfItem gives the shared
	 * index.
	 */
	public static String[] itemNames;

	/**
	 * Column 0 of item.bin, the array that indexOfItem searches.
	 */
	private static short[] itemIds;

	/**
	 * Item column 2. countSameKindItems groups type 1 alone, types 2 and 5 together, and types 3
	 * and 4 together.
	 */
	public static short[] itemTypes;

	/**
	 * Item column 3; column 4 is kept in itemSellPrices.
	 */
	public static short[] itemPrices;

	/**
	 * Item column 5: 1 when the item works on one target only, otherwise on the whole party.
	 */
	public static short[] itemScope;

	/**
	 * Item column 6. A value of 1 makes the use methods remove one unit from the bag after the
	 * item is used.
	 */
	private static short[] itemConsumable;

	/**
	 * Item column 10: what a gem adds when socketed, "kind,amount" (1 hp, 2 attack, 3 defence,
	 * 4 dodge, 5 sockets, 9 skill id).
	 */
	public static String[] itemEffects;

	public static short[] itemSellPrices;

	/**
	 * Item column 7, the text describing the item.
	 */
	public static String[] itemDescs;

	/**
	 * Text between the itemDefaultAni: and itemDefaultAniEnd markers of item.bin.
	 */
	public static String itemDefaultAni;

	/**
	 * Item column 8: 1 when the item can be used in battle.
	 */
	public static short[] battleItemFlags;

	/**
	 * Item column 9: 1 when using the item asks for a target.
	 */
	public static short[] targetFlag;

	/**
	 * Task column 0, parallel to taskNames and taskDescs; indexOfTask searches it.
	 */
	public static short[] taskIds;

	public static String[] taskNames;

	public static String[] taskDescs;

	public static short[] returnPoint;

	public static boolean reloadPending = false;

	/**
	 * Store holding the three slot summaries that saveProgress writes and loadProgress reads.
	 */
	public static String progressStore = "cwzw2save";

	/**
	 * Stores for progress slots 0, 1 and 2, picked by saveGame and loadSlotByLabel.
	 */
	public static String slotStore1 = "cwzwtow1";

	public static String slotStore2 = "cwzwtow2";

	public static String slotStore3 = "cwzwtow3";

	/**
	 * Store for slot 3. Loading from it leaves loadedFromSave as it was.
	 */
	public static String winStore = "cwzwtowWin";

	public static boolean slotFlag = false;

	/**
	 * 1 when a slot holds a summary. Only then are its name, level and time written and read.
	 */
	public static byte[] slotUsed = { 0, 0, 0 };

	/**
	 * Leader name recorded by saveProgress for each slot.
	 */
	public static String[] slotNames = { null, null, null };

	/**
	 * Leader's stats[0] recorded by saveProgress for each slot.
	 */
	public static short[] slotLevels = { 1, 1, 1 };

	/**
	 * Year of the last save. Together with the month, day, hour, minute and second arrays it
	 * stamps each slot in GMT+8, with months from 1 to 12.
	 */
	private static short[] slotYears = { 1, 1, 1 };

	public static byte[] slotMonths = { 1, 1, 1 };

	public static byte[] slotDays = { 1, 1, 1 };

	public static byte[] slotHours = { 1, 1, 1 };

	public static byte[] slotMinutes = { 1, 1, 1 };

	public static byte[] slotSeconds = { 1, 1, 1 };

	/**
	 * Column 1 of every sn.bin row, appended by loadSceneAndRoleTables.
	 */
	public static String[] sceneNames;

	/**
	 * Column 7 of the current scene row, or null when that column is "-1".
	 */
	public static String sceneMusic;

	/**
	 * Column 9 of the current scene row, or 0 when that column is "-1".
	 */
	public static byte sceneMode;

	/**
	 * Enemy level range "lo,hi" of random encounters in the current scene (sn.bin column 10), or
	 * null where the scene has none.
	 */
	public static String levelRange;

	/**
	 * Text of /bin/sceneChange.bin, read once and kept until clearRuntimeData.
	 */
	public static String sceneChangeData;

	/**
	 * Raw item.bin rows, kept so loadItems parses the file only once.
	 */
	private static String[][] itemTable;

	/**
	 * Raw sn.bin rows between data: and dataEnd, parsed by whichever of loadSceneAndRoleTables and
	 * loadSceneData runs first.
	 */
	public static String[][] sceneTable;

	/**
	 * Raw role.bin rows between role: and roleEnd.
	 */
	private static String[][] roleTable;

	public static String[][] skillTable;

	/**
	 * Raw equip.bin rows. Column 2 is the 1-based bag slot that addEquipToBag files a piece under.
	 */
	public static String[][] equipTable;

	/**
	 * Raw role rows of team.bin: column 1 is the role id, columns 3 to 18 the starting stats, 19
	 * the skill ids, 20 the equipment ids and 21 the action ids.
	 */
	public static String[][] teamTable;

	/**
	 * Task ids added once by addActiveTask and moved out by finishTask.
	 */
	public static short[] activeTasks;

	/**
	 * Task ids that finishTask has moved out of activeTasks, without duplicates.
	 */
	private static short[] finishedTasks;

	/**
	 * Owned pets in the order they were added. petTypes and petUids mirror their types and uids
	 * for saving.
	 */
	public static LevelBuffer[] pets;

	/**
	 * Saved beside petUids, so loadSlotByLabel can call addPet with each type and its uid.
	 */
	private static short[] petTypes;

	/**
	 * Parallel to petTypes. Each entry is a pet's uid.
	 */
	private static int[] petUids;

	/**
	 * Save records for pets, keyed by uid, holding the same arrays as the live pets.
	 */
	private static LevelData[] petSaves;

	/**
	 * Number of pets marked inParty. setActiveParty recounts it, removePet lowers it, and slot
	 * records save it.
	 */
	public static byte partyPetCount;

	public static String lastName;

	/**
	 * Role that loadAll creates. It comes from the heroId key of sn.bin and is replaced by the
	 * value stored in a slot record.
	 */
	public static short heroId = 91;

	/**
	 * Lines between tips: and tipsEnd of about.bin, split on CRLF.
	 */
	public static String[] tips;

	/**
	 * Random index into tips, chosen once when tips is first read.
	 */
	public static byte tipIndex;

	/**
	 * How many pets the player may carry; catching stops at this number.
	 */
	public static byte maxPets = 3;

	/**
	 * Store for the SmsPurchaseScreen flags, written by saveSettings and read by loadSettings.
	 */
	public static String smsStore = "cwzw2SmsSave";

	public static short[] fixedIds = { 11, 44, 47, 57, 63, 72, 73, 74, 77, 78,
			79, 80, 81, 82, 91, 101, 110, 120, 122, 127, 128, 129, 138 };

	/**
	 * Limit checked by addItem against the number of same-kind rows and by addEquipToBag against
	 * the total equipment count. loadSceneData resets it to 30.
	 */
	public static short bagCapacity = 30;

	public static boolean endingMode = false;

	public static void loadAll() {
		// Starts a new game: creates the hero, reads the starting bag, equipment and money from
		// team.bin, and fills the HP and MP of each active role. loadSceneAndRoleTables must have
		// run first so createRole can find the role.
		short[] heroIds = { heroId };

		currentSlot = 0;

		for (int i = 0; i < heroIds.length; i++) {
			short id = heroIds[i];
			addRole(createRole(id));
		}

		// This list is empty, so the loop adds no pets. An entry here would go to addPet with uid
		// -1, which assigns the next free uid.
		short[] presetPets = new short[0];

		for (int i = 0; i < presetPets.length; i++) {
			addPet(presetPets[i], -1);
		}

		String text = TextUtil.readText("/bin/team.bin");
		// items and equipIds come from the same team.bin text, from its item: and bag: sections,
		// each ended by "end".
		items = TextUtil.parseShortTable(text, "item:", "end", "=");

		equipIds = TextUtil.parseShortTable(text, "bag:", "end", "=");

		// writeStats recomputes max HP (slot 16) and max MP (slot 17) first, so copying them into
		// the current values (slots 3 and 5) starts each role full.
		for (int i = 0; i < roles.length; i++) {
			Unit role = roles[i];

			if (role.active) {
				writeStats(role);
				role.stats[3] = role.stats[16];
				role.stats[5] = role.stats[17];
			}
		}

		// When the bag: section parses, each id gets a new Equipment in the same position.
		// Otherwise both arrays start as eight empty slots, which saveGame needs to exist.
		if (equipIds != null) {
			short[][] bag = equipIds;
			Equipment[][] bagEquips;

			if (bag == null) {
				bagEquips = null;
			} else {
				byte slotCount = (byte) bag.length;
				Equipment[][] created = new Equipment[slotCount][];

				for (int i = 0; i < slotCount; i++) {
					if (bag[i] != null) {
						short count = (short) bag[i].length;
						created[i] = new Equipment[count];

						for (int j = 0; j < count; j++) {
							created[i][j] = new Equipment(bag[i][j]);
						}
					}
				}

				bagEquips = created;
			}

			equips = bagEquips;
		} else {
			equipIds = new short[8][];
			equips = new Equipment[8][];
		}

		money = TextUtil.getInt(text, "money");
	}

	public static void reopenEvent(int eventId) {
		// Takes eventId out of finishedEvents, so hasEventOnce reports it unfinished again. Ids of
		// 0 or less, or an empty list, change nothing.
		if (eventId > 0 && finishedEvents != null) {
			finishedEvents = TextUtil.removeValue(finishedEvents, eventId);
		}
	}

	public static void addEventOnce(int eventId) {
		// Ids of 0 or below are rejected. A duplicate is not appended a second time, and debug
		// builds print a line in both cases.
		if (eventId > 0) {
			// The first finished event creates the list by appending to null.
			if (finishedEvents == null) {
				finishedEvents = TextUtil.append(finishedEvents, eventId);
				return;
			}

			boolean isNew = true;

			for (int i = 0; i < finishedEvents.length; i++) {
				if (finishedEvents[i] == eventId) {
					isNew = false;
					break;
				}
			}

			if (!isNew) {
				if (GameConfig2.debug) {
					System.out.println("去除的事件己存在于数组中.");
				}

				return;
			}

			if (GameConfig2.debug) {
				System.out.println("加入id=" + eventId + "的结束事件");
			}

			finishedEvents = TextUtil.append(finishedEvents, eventId);
		} else if (GameConfig2.debug) {
			System.out.println("不能加入id=0的事件");
		}
	}

	private static int pickStat(int min, int max, boolean lowHalf) {
		// Picks a growth value from one half of [min, max]. Each half is drawn with a start and a
		// span, the same pattern as range[0] and range[1]-range[0]+1 elsewhere. With lowHalf true
		// the low half is used only when roll is below 2; with lowHalf false it is used when roll
		// is 2 or more. Example: min 100 and max 200 give middle 150, low half (100, 51) and high
		// half (150, 51).
		int middle = (min + max) / 2;
		int roll = RandomUtil.random(1, 3);

		if (lowHalf) {
			if (roll < 2) {
				return RandomUtil.random(min, middle - min + 1);
			}
		} else if (roll >= 2) {
			return RandomUtil.random(min, middle - min + 1);
		}

		return RandomUtil.random(middle, max - middle + 1);
	}

	/**
	 * 加载宠物具体数据
	 */
	private static void initPet(LevelBuffer pet) {
		// uid is the pet's unique id throughout this class. Pets, petUids and petSaves are
		// all matched on it.
		int uid = pet.uid;

		// A matching save record wins. Its arrays are taken by reference, so a pet loaded from a
		// slot keeps its stats instead of rolling new ones.
		LevelData saved = null;

		for (int i = 0; petSaves != null && i < petSaves.length; i++) {
			if (petSaves[i].uid == uid) {
				saved = petSaves[i];
				break;
			}
		}

		if (saved != null) {
			// 复制数据信息
			pet.points = saved.points;
			pet.inParty = saved.inParty;
			pet.skillIds = saved.skillIds;
			pet.skills = saved.skills;
			pet.elements = saved.elements;
			pet.name = saved.name;
			pet.growthCarries = saved.growthCarries;
		} else {
			// Otherwise a new pet is rolled from petdata.bin. The points array is built by appends
			// in a fixed slot order that getRecruitedRoles, updatePetsFromRoles, levelUpStats and
			// the item methods all index into.
			String text = TextUtil.readText("/bin/petdata.bin");
			String[][] table = TextUtil.parseTable(text, "petdata", "end", null, "\t");

			if (table != null) {
				// Pet types are 1-based, so type 3 reads row 2.
				int row = pet.petType - 1;
				pet.name = table[row][0];

				pet.points = TextUtil.append(pet.points, 1);

				// Column 3 holds the HP range as "lo|hi". The same roll goes into slot 1 and slot
				// 2, so the pet starts at full HP.
				int[] range = TextUtil.parseInts(table[row][3], "|");
				int value = RandomUtil.random(range[0], range[1] - range[0] + 1);

				pet.points = TextUtil.append(pet.points, value);
				pet.points = TextUtil.append(pet.points, value);

				int[] growth = TextUtil.parseInts(table[row][4], "|");

				// Growth depends on whether the base roll landed above the range midpoint.
				// Example: range 40|60 has midpoint 50, so a roll of 55 passes lowHalf true.
				if (value > (range[0] + range[1]) / 2) {
					pet.points = TextUtil.append(pet.points, pickStat(growth[0], growth[1], true));
				} else {
					pet.points = TextUtil.append(pet.points, pickStat(growth[0], growth[1], false));
				}

				// Columns 5 and 6 give attack and its growth (slots 4 and 5), 7 and 8 defense
				// (slots 6 and 7), and 9 and 10 agility (slots 8 and 9), using the same
				// roll-then-growth rule.
				range = TextUtil.parseInts(table[row][5], "|");
				value = RandomUtil.random(range[0], range[1] - range[0] + 1);

				pet.points = TextUtil.append(pet.points, value);

				growth = TextUtil.parseInts(table[row][6], "|");

				if (value > (range[0] + range[1]) / 2) {
					pet.points = TextUtil.append(pet.points, pickStat(growth[0], growth[1], true));
				} else {
					pet.points = TextUtil.append(pet.points, pickStat(growth[0], growth[1], false));
				}

				range = TextUtil.parseInts(table[row][7], "|");
				value = RandomUtil.random(range[0], range[1] - range[0] + 1);

				pet.points = TextUtil.append(pet.points, value);

				growth = TextUtil.parseInts(table[row][8], "|");

				if (value > (range[0] + range[1]) / 2) {
					pet.points = TextUtil.append(pet.points, pickStat(growth[0], growth[1], true));
				} else {
					pet.points = TextUtil.append(pet.points, pickStat(growth[0], growth[1], false));
				}

				range = TextUtil.parseInts(table[row][9], "|");
				value = RandomUtil.random(range[0], range[1] - range[0] + 1);

				pet.points = TextUtil.append(pet.points, value);

				growth = TextUtil.parseInts(table[row][10], "|");

				if (value > (range[0] + range[1]) / 2) {
					pet.points = TextUtil.append(pet.points, pickStat(growth[0], growth[1], true));
				} else {
					pet.points = TextUtil.append(pet.points, pickStat(growth[0], growth[1], false));
				}

				// Slot 10 starts at 0. Slot 11 is (level + 1)² × 10, so a new level-1 pet gets 40.
				pet.points = TextUtil.append(pet.points, 0);

				int nextExp = (pet.points[0] + 1) * (pet.points[0] + 1) * 10;

				pet.points = TextUtil.append(pet.points, nextExp);

				// Slots 12 to 20 in order: column 13, a random value, a random bonus, 1000, column
				// 1, 60, column 11, column 12, and a copy of slot 10. Slot 17 is the value that
				// levelUpStats and one item raise, capped at 100.
				pet.points = TextUtil.append(pet.points, TextUtil.toInt(table[row][13]));

				int luck = RandomUtil.random(0, 2);
				pet.points = TextUtil.append(pet.points, luck);

				int bonus = RandomUtil.random(0, 20);
				pet.points = TextUtil.append(pet.points, bonus);
				pet.points = TextUtil.append(pet.points, 1000);
				pet.points = TextUtil.append(pet.points, TextUtil.toInt(table[row][1]));
				pet.points = TextUtil.append(pet.points, 60);
				pet.points = TextUtil.append(pet.points, TextUtil.toInt(table[row][11]));
				pet.points = TextUtil.append(pet.points, TextUtil.toInt(table[row][12]));
				pet.points = TextUtil.append(pet.points, pet.points[10]);

				pet.inParty = false;

				// Column 14 is a comma list of skill ids; "-1" means none, and createSkills then
				// returns null.
				if (table[row][14].equals("-1")) {
					pet.skillIds = null;
				} else {
					pet.skillIds = TextUtil.parseShorts(table[row][14], ",");
				}

				pet.skills = createSkills(pet);

				// Column 2 holds four one-character codes. "a" stands for 10 and the rest are
				// digits, so "12a0" gives {1, 2, 10, 0}. saveGame needs exactly four entries here.
				if (table[row][2] != null) {
					for (int i = 0; i < 4; i++) {
						String code = table[row][2].substring(i, i + 1);

						if (code.equals("a")) {
							pet.elements = TextUtil.append(pet.elements, 10);
						} else {
							pet.elements = TextUtil.append(pet.elements, TextUtil.toInt(code));
						}
					}
				}

				// Growth carries start at zero for all four stats.
				pet.growthCarries = new short[4];
			}
		}

		// 把加载的数据存入宠物存档列表中
		mergePetSaves(new LevelBuffer[] { pet });
	}

	public static void initRole(Unit role) {
		// Looks the role up in team.bin. A role missing there is marked inactive and gets only its
		// description. A role found there takes its data from roleSaves when a record exists, and
		// otherwise from its team.bin row; then mergeRoleSaves records it.
		if (teamTable == null) {
			String text = TextUtil.readText("/bin/team.bin");
			teamTable = TextUtil.parseTable(text, "role:", "roleEnd", null, "\t");
		}

		byte row = -1;

		for (int i = 0; i < teamTable.length; i++) {
			if (TextUtil.toInt(teamTable[i][1]) == role.id) {
				row = (byte) i;
				break;
			}
		}

		if (row >= 0) {
			role.active = true;

			RoleSave save = findRoleSave(role.id);

			// The record's arrays are shared, not copied, so later changes to the Unit also change
			// the save record.
			if (save != null) {
				// 获取保存的信息
				role.stats = save.stats;
				role.skillIds = save.skillIds;
				role.skills = save.skills;
				role.equipIds = save.equipIds;
				role.equips = save.equips;

				// Role id 1 gets roleType 1 and every other id gets 2, whether or not a record was
				// found.
				if (role.id == 1) {
					role.roleType = 1;
				} else {
					role.roleType = 2;
				}

				role.actionIds = save.actionIds;
			} else {
				int[] values = null;

				// Columns 3 to 18 give sixteen values copied into the front of a statCount-long
				// array. The derived slots stay 0 until writeStats fills them.
				for (int i = 3; i < 19; i++) {
					values = TextUtil.append(values, TextUtil.toInt(teamTable[row][i]));
				}

				role.stats = new int[Unit.statCount];
				System.arraycopy(values, 0, role.stats, 0, values.length);

				if (teamTable[row][19].equals("-1")) {
					role.skillIds = null;
				} else {
					role.skillIds = TextUtil.parseShorts(teamTable[row][19], ",");
				}

				MonsterData[] skills;

				if (role.skillIds != null) {
					skills = new MonsterData[role.skillIds.length];

					for (int i = 0; i < role.skillIds.length; i++) {
						skills[i] = new MonsterData(role.skillIds[i]);
					}
				} else {
					skills = null;
				}

				role.skills = skills;

				// Column 20 lists equipment ids. Entries of 0 or below leave their Equipment cell
				// null.
				role.equipIds = TextUtil.parseShorts(teamTable[row][20], ",");

				short[] ids = role.equipIds;
				Equipment[] roleEquips;

				if (role.equipIds != null && ids != null) {
					roleEquips = new Equipment[ids.length];

					for (int i = 0; i < ids.length; i++) {
						if (ids[i] > 0) {
							roleEquips[i] = new Equipment(ids[i]);
						}
					}
				} else {
					roleEquips = null;
				}

				role.equips = roleEquips;

				if (role.id == 1) {
					role.roleType = 1;
				} else {
					role.roleType = 2;
				}

				role.actionIds = TextUtil.parseBytes(teamTable[row][21], ",");
			}

			// equips is padded to eight cells, so indexing by equipment slot 0 to 7 always finds a
			// cell. Existing pieces keep their positions.
			if (role.equips == null) {
				role.equips = new Equipment[8];
			} else if (role.equips.length < 8) {
				Equipment[] padded = new Equipment[8];
				System.arraycopy(role.equips, 0, padded, 0, role.equips.length);
				role.equips = null;
				role.equips = padded;
			}

			// indexOfRole needs roleIdTable from loadSceneAndRoleTables, and the id must appear in
			// role.bin.
			role.roleDesc = roleDescs[indexOfRole(role.id)];

			mergeRoleSaves(new Unit[] { role });
			return;
		}

		role.roleDesc = roleDescs[indexOfRole(role.id)];
		role.active = false;
	}

	/**
	 * Unknown labels fall back to slotStore1. loadGame must run before the loops below, because it
	 * fills roleIds, petTypes and petUids, plus the save records that initRole and initPet
	 * look up.
	 */
	public static void loadSlotByLabel(String label) {
		currentSlot = 0;

		String storeName = slotStore1;

		// The four labels select slots 0, 1, 2 and 3 and their stores, and currentSlot follows so
		// later saves go to the same store.
		if (label.equals("进度一")) {
			storeName = slotStore1;
		} else if (label.equals("进度二")) {
			storeName = slotStore2;
			currentSlot = 1;
		} else if (label.equals("进度三")) {
			storeName = slotStore3;
			currentSlot = 2;
		} else if (label.equals("二周目")) {
			storeName = winStore;
			currentSlot = 3;
		}

		loadGame(storeName);

		// createRole calls initRole, which finds the roleSaves record that loadGame just read, so
		// each role comes back with its saved stats and equipment.
		for (int i = 0; i < roleIds.length; i++) {
			byte id = roleIds[i];
			addRole(createRole(id));
		}

		// Passing the saved uid, not -1, lets initPet match the petSaves record and registerPet
		// skip re-adding the uid.
		for (int i = 0; petTypes != null && i < petTypes.length; i++) {
			addPet(petTypes[i], petUids[i]);
		}
	}

	public static void addPet(int petType, int uid) {
		// A uid of -1 asks for a new uid: one more than the largest in petUids, or 1 when there is
		// none. Example: petUids {1, 4} gives 5.
		LevelBuffer pet = new LevelBuffer();
		pet.petType = petType;

		if (uid == -1) {
			if (petUids == null) {
				pet.uid = 1;
			} else {
				pet.uid = TextUtil.max(petUids) + 1;
			}
		} else {
			pet.uid = uid;
		}

		// initPet runs first, so registerPet finds points already set and does not build
		// them again.
		initPet(pet);
		registerPet(pet);
	}

	public static void addPetWithStats(int petType, int reserved, int level,
			int hp, int attack, int defense, int agility, int hpGrowth,
			int attackGrowth, int defenseGrowth, int agilityGrowth, int mp,
			int maxHp) {

		// uid is fixed at -1 here, so the pet always gets a new uid, worked out the same way as in
		// addPet.
		int uid = -1;

		LevelBuffer pet = new LevelBuffer();
		pet.petType = petType;

		if (uid == -1) {
			if (petUids == null) {
				pet.uid = 1;
			} else {
				pet.uid = TextUtil.max(petUids) + 1;
			}
		} else {
			pet.uid = uid;
		}

		String text = TextUtil.readText("/bin/petdata.bin");
		String[][] table = TextUtil.parseTable(text, "petdata", "end", null, "\t");

		// The caller's values fill slots 0 to 9, 2 and 18. The table supplies the name and slots
		// 12, 16 and 19.
		if (table != null) {
			int row = pet.petType - 1;
			pet.name = table[row][0];
			pet.points = TextUtil.append(pet.points, level);
			pet.points = TextUtil.append(pet.points, hp);
			pet.points = TextUtil.append(pet.points, maxHp);
			pet.points = TextUtil.append(pet.points, hpGrowth);
			pet.points = TextUtil.append(pet.points, attack);
			pet.points = TextUtil.append(pet.points, attackGrowth);
			pet.points = TextUtil.append(pet.points, defense);
			pet.points = TextUtil.append(pet.points, defenseGrowth);
			pet.points = TextUtil.append(pet.points, agility);
			pet.points = TextUtil.append(pet.points, agilityGrowth);
			pet.points = TextUtil.append(pet.points, 0);

			// Example: level 5 gives 6 × 6 × 10 = 360 in slot 11.
			int nextLevel = level + 1;
			int nextExp = nextLevel * nextLevel * 10;
			pet.points = TextUtil.append(pet.points, nextExp);
			pet.points = TextUtil.append(pet.points, TextUtil.toInt(table[row][13]));

			int luck = RandomUtil.random(0, 2);
			pet.points = TextUtil.append(pet.points, luck);

			int bonus = RandomUtil.random(0, 20);
			pet.points = TextUtil.append(pet.points, bonus);
			pet.points = TextUtil.append(pet.points, 1000);
			pet.points = TextUtil.append(pet.points, TextUtil.toInt(table[row][1]));
			pet.points = TextUtil.append(pet.points, 60);
			// The caller's mp takes slot 18, where initPet uses column 11.
			pet.points = TextUtil.append(pet.points, mp);
			pet.points = TextUtil.append(pet.points, TextUtil.toInt(table[row][12]));
			pet.points = TextUtil.append(pet.points, pet.points[10]);
			pet.inParty = false;

			if (table[row][14].equals("-1")) {
				pet.skillIds = null;
			} else {
				pet.skillIds = TextUtil.parseShorts(table[row][14], ",");
			}

			pet.skills = createSkills(pet);

			if (table[row][2] != null) {
				for (int i = 0; i < 4; i++) {
					String code = table[row][2].substring(i, i + 1);

					if (code.equals("a")) {
						pet.elements = TextUtil.append(pet.elements, 10);
					} else {
						pet.elements = TextUtil.append(pet.elements, TextUtil.toInt(code));
					}
				}
			}

			pet.growthCarries = new short[4];
		}

		// mergePetSaves runs before registerPet, so petSaves holds the record before the pet appears
		// in pets.
		mergePetSaves(new LevelBuffer[] { pet });
		registerPet(pet);
	}

	private static void registerPet(LevelBuffer pet) {
		// Appends the pet to pets, builds its points when initPet has not, then adds its uid and
		// type to the parallel lists once. A pet rebuilt from a save therefore does not duplicate
		// its uid.
		if (pets == null) {
			pets = new LevelBuffer[1];
		} else {
			LevelBuffer[] grown = new LevelBuffer[pets.length + 1];

			System.arraycopy(pets, 0, grown, 0, pets.length);
			pets = grown;
		}

		pets[pets.length - 1] = pet;

		if (pet.points == null) {
			initPet(pet);
		}

		if (!TextUtil.contains(petUids, pet.uid)) {
			petUids = TextUtil.append(petUids, pet.uid);
			petTypes = TextUtil.append(petTypes, pet.petType);
		}
	}

	public static void addRole(Unit role) {
		// Appends the role, initializes it when it has no stats, clears its moving flag, then
		// resets the leader's trail and places every follower on it. The role id goes into roleIds
		// once.
		if (roles == null) {
			roles = new Unit[1];
		} else {
			Unit[] grown = new Unit[roles.length + 1];

			System.arraycopy(roles, 0, grown, 0, roles.length);
			roles = grown;
		}

		roles[roles.length - 1] = role;

		if (role.stats == null) {
			initRole(role);
		}

		role.moving = false;

		// roles[0] is the leader. Its trail is created on the first add and reset afterwards, so
		// syncFollowersFull puts the followers at fixed gaps along a fresh trail.
		if (roles[0].trail == null) {
			roles[0].initTrail();
		} else {
			roles[0].resetTrail();
		}

		syncFollowersFull();

		if (!TextUtil.contains(roleIds, role.id)) {
			roleIds = TextUtil.append(roleIds, role.id);
		}
	}

	public static Unit createRole(int roleId) {
		// Builds a Unit whose graphics come from role.bin column 2. A .png or .gf path goes
		// through Images.load with animation mode 1, and a .av path goes through a loaded Sprite2.
		// Then it sets id, name, description and state and calls initRole.
		Unit role = new Unit();

		if (roleTable == null) {
			String text = TextUtil.readText("/bin/role.bin");
			roleTable = TextUtil.parseTable(text, "role:", "roleEnd", null, "\t");
		}

		// The image list is rebuilt from roleTable on each call, and only the first part of each
		// split entry is used as the path.
		String[] images = null;

		for (int i = 0; i < roleTable.length; i++) {
			images = TextUtil.append(images, roleTable[i][2]);
		}

		String[][] imageParts = TextUtil.splitEach(images, null);
		// The index comes from roleIdTable, which follows the same role.bin rows as roleNames and
		// roleDescs, so one index serves all three.
		int index = indexOfRole(roleId);

		if (!imageParts[index][0].toLowerCase().endsWith(".png")
				&& !imageParts[index][0].toLowerCase().endsWith(".gf")) {
			if (imageParts[index][0].toLowerCase().endsWith(".av")) {
				role.animType = 1;
				Sprite2 sprite = new Sprite2();
				sprite.load(imageParts[index][0]);
				role = new Unit(sprite);
			}
		} else {
			role = new Unit(Images.load(imageParts[index][0]));
			role.setAnimMode(1);
		}

		role.setDirection(0);
		role.id = (short) roleId;
		role.name = roleNames[index];
		role.roleDesc = roleDescs[index];
		role.state = 1;

		initRole(role);

		return role;
	}

	public static void loadSceneAndRoleTables() {
		// Reads the sn.bin and role.bin headers and tables, fills the scene and role name lists,
		// and picks a random tip. createRole, initRole and loadGame rely on the arrays it fills.
		String sceneText = TextUtil.readText("/bin/sn.bin");

		if (sceneTable == null) {
			sceneTable = TextUtil.parseTable(sceneText, "data:", "dataEnd", null, "\t");
		}

		defaultScene = TextUtil.getShort(sceneText, "default");
		// This heroId can be replaced by the one stored in a slot record when loadGame runs.
		heroId = TextUtil.getShort(sceneText, "heroId");

		for (int i = 0; i < sceneTable.length; i++) {
			sceneNames = TextUtil.append(sceneNames, sceneTable[i][1]);
		}

		String roleText = TextUtil.readText("/bin/role.bin");

		if (roleTable == null) {
			roleTable = TextUtil.parseTable(roleText, "role:", "roleEnd", null, "\t");
		}

		roleFlyBody = TextUtil.getString(roleText, "roleFlyBody");
		roleSmallBody = TextUtil.getString(roleText, "roleSmallBody");
		roleSmallFlyBody = TextUtil.getString(roleText, "roleSmallFlyBody");

		for (int i = 0; i < roleTable.length; i++) {
			roleNames = TextUtil.append(roleNames, roleTable[i][1]);

			// A "-1" description is replaced by an empty string in the table itself, so later
			// reads also see the empty string.
			if (roleTable[i][3].equals("-1")) {
				roleTable[i][3] = "";
			}

			roleIdTable = TextUtil.append(roleIdTable, TextUtil.toInt(roleTable[i][0]));
			roleDescs = TextUtil.append(roleDescs, roleTable[i][3]);
			roleImages = TextUtil.append(roleImages, roleTable[i][2]);
		}

		if (tips == null) {
			String aboutText = TextUtil.readText("/bin/about.bin");
			String section = TextUtil.extractSection(aboutText, "tips:", "tipsEnd");

			if (section != null) {
				tips = TextUtil.split(section, "\r\n");
			}

			// A random index into tips, chosen only when tips is first read.
			tipIndex = (byte) RandomUtil.random(0, tips.length);
		}
	}

	/**
	 * 根据场景序号加载场景元素（地图等）
	 */
	public static boolean loadSceneData(int sceneId) {
		// Scene state is cleared first. A failed lookup therefore leaves mapName and encounterIds
		// null, and bagCapacity and maxPets at their defaults.
		mapName = null;
		encounterIds = null;
		bagCapacity = 30;
		maxPets = 3;

		String text = TextUtil.readText("/bin/sn.bin");

		if (sceneTable == null) {
			sceneTable = TextUtil.parseTable(text, "data:", "dataEnd", null, "\t");
		}

		// row stays 0 unless the search finds the id, and found guards every use of it.
		boolean found = false;
		int row = 0;

		for (int i = 0; i < sceneTable.length; i++) {
			if (TextUtil.toInt(sceneTable[i][0]) == sceneId) {
				row = i;
				found = true;
				break;
			}
		}

		if (found) {
			// Columns are 0 id, 2 background colour, 3 map name, 5 encounter ids, 6 enemy count
			// range, 7 music, 8 return point, 9 mode and 10 level range; "-1" means none.
			mapName = sceneTable[row][3];

			if (mapName == null) {
				return false;
			}

			sceneIdText = String.valueOf(sceneId);

			// A null returnPoint blocks the return items in useItemOnParty. Otherwise [0] is the
			// map and [1] the spawn row.
			if (sceneTable[row][8].equals("-1")) {
				returnPoint = null;
			} else {
				returnPoint = TextUtil.parseShorts(sceneTable[row][8], ",");
			}

			if (sceneTable[row][2].equals("0")) {
				sceneColor = 0;
			} else {
				sceneColor = TextUtil.toInt(sceneTable[row][2]);
			}

			TextUtil.toByte(sceneTable[row][4]);

			if (sceneTable[row][5].equals("-1")) {
				encounterIds = null;
			} else {
				encounterIds = TextUtil.parseShorts(sceneTable[row][5], ",");
			}

			if (sceneTable[row][6].equals("-1")) {
				enemyCountRange = null;
			} else {
				enemyCountRange = TextUtil.parseBytes(sceneTable[row][6], ",");
			}

			if (sceneTable[row][7].equals("-1")) {
				sceneMusic = null;
			} else {
				sceneMusic = sceneTable[row][7];
			}

			if (sceneTable[row][9].equals("-1")) {
				sceneMode = 0;
			} else {
				sceneMode = TextUtil.toByte(sceneTable[row][9]);
			}

			if (sceneTable[row][10].equals("-1")) {
				levelRange = null;
			} else {
				levelRange = sceneTable[row][10];
			}

			return true;
		}

		return false;
	}

	/**
	 * Returns the first record with this role id, or null when there is none or roleSaves is null.
	 */
	public static RoleSave findRoleSave(int roleId) {
		for (int i = 0; roleSaves != null && i < roleSaves.length; i++) {
			if (roleSaves[i].roleId == roleId) {
				return roleSaves[i];
			}
		}

		return null;
	}

	public static void computeFollowerGap(byte divisor) {
		// Rounds trailLength / divisor up. Example: 15 and 4 give 3 remainder 3, so 4; 15 and 5
		// give exactly 3.
		byte pages = (byte) (trailLength / divisor);
		byte result;

		if ((byte) (trailLength % divisor) > 0) {
			result = (byte) (pages + 1);
		} else {
			result = pages;
		}

		followerGap = result;
	}

	/**
	 * 队友排到第一个人的行走轨迹上
	 */
	public static void syncFollowers() {
		// The follower at position k (0 for roles[1]) takes trail entry (k + 1) × followerGap − 1,
		// read as {x, y, direction}. Example: with a gap of 4, roles[1] uses entry 3 and roles[2]
		// entry 7. Frames are reset to 0.
		int follower = 0;
		short[][] trail = roles[0].trail;

		for (int i = 0; roles != null && i < roles.length; i++) {
			if (i != 0) {
				roles[i].x = trail[(follower + 1) * followerGap - 1][0];
				roles[i].y = trail[(follower + 1) * followerGap - 1][1];
				roles[i].setDirection(trail[(follower + 1) * followerGap - 1][2]);
				roles[i].animation.setFrame(0);

				follower++;
			}
		}
	}

	/**
	 * 所有队友同步第一个人的坐标地址
	 */
	public static void syncFollowersFull() {
		// Uses entry (k + 1) × followerGap, one step further back than syncFollowers; with a gap
		// of 4 that is entries 4 and 8. The trail must hold at least followers × gap + 1 entries.
		int follower = 0;
		short[][] trail = roles[0].trail;

		for (int i = 0; roles != null && i < roles.length; i++) {
			if (i != 0) {
				roles[i].x = trail[(follower + 1) * followerGap][0];
				roles[i].y = trail[(follower + 1) * followerGap][1];
				roles[i].setDirection(trail[(follower + 1) * followerGap][2]);

				// setFollowing is skipped while GameCanvas.instance does not exist yet.
				if (GameCanvas.instance != null) {
					roles[i].setFollowing(true);
				}

				follower++;
			}
		}
	}

	public static int countSameKindItems(int itemId) {
		// Counts bag rows, not units, in the item's kind group: type 1 alone, types 2 and 5
		// together, types 3 and 4 together. Any other type counts 0. Example: a type-5 item with
		// bag rows of types {2, 1, 5} gives 2.
		int count = 0;

		if (items != null) {
			int index = indexOfItem(itemId);
			short type = itemTypes[index];

			for (int i = 0; i < items.length; i++) {
				int otherIndex = indexOfItem(items[i][0]);
				short otherType = itemTypes[otherIndex];

				if (type == 1) {
					if (otherType != 1) {
						continue;
					}
				} else {
					if (type == 2 || type == 5) {
						if (otherType != 2 && otherType != 5) {
							continue;
						}
						count++;
						continue;
					}
					if (type != 3 && type != 4 || otherType != 3 && otherType != 4) {
						continue;
					}
				}

				count++;
			}
		}

		return count;
	}

	public static void addItem(int itemId, int amount) {
		// The kind count is taken before the bag changes. The capacity check only limits new rows;
		// an existing row keeps taking units up to 99.
		int kindCount = countSameKindItems(itemId);

		if (items == null) {
			if (kindCount < bagCapacity) { // 背包是否装满
				items = new short[1][2];
				items[0][0] = (short) itemId;
				items[0][1] = (short) amount;
				return;
			}

			GameCanvas.instance.scene.showMessage("背包己满", (short) 30);
			return;
		}

		boolean found = false;

		for (int i = 0; items != null && i < items.length; i++) {
			if (items[i][0] != itemId) {
				continue;
			}

			// Amounts past 99 are not kept. Example: 95 + 10 sets the row to 99 and shows a
			// message.
			if (items[i][1] + amount > 99) {
				items[i][1] = 99;
				GameCanvas.instance.scene.showMessage("物品数目已达上限", (short) 30);
			} else {
				items[i][1] += amount;
			}

			found = true;
			break;
		}

		if (!found) {
			if (kindCount < bagCapacity) { // 背包是否装满
				short[][] grown = new short[items.length + 1][2];
				System.arraycopy(items, 0, grown, 0, items.length);
				grown[grown.length - 1][0] = (short) itemId;
				grown[grown.length - 1][1] = (short) amount;
				items = grown;
				return;
			}

			GameCanvas.instance.scene.showMessage("背包己满", (short) 30);
		}
	}

	public static void removeItem(int itemId, int amount) {
		// Drains amount from rows with this id in bag order, then deletes rows left at 0 or below.
		// Example: two rows of 3 and 5 minus 4 leave 0 and 4, and the first row is deleted.
		if (items == null) {
			return;
		}

		for (int i = 0; amount > 0 && i < items.length; i++) {
			if (items[i][0] == itemId) {
				if (items[i][1] >= amount) {
					items[i][1] -= amount;
					amount = 0;
				} else {
					amount -= items[i][1];
					items[i][1] = 0;
				}
			}
		}

		// Scanning backwards keeps the indexes that removeAt shifts from affecting rows not yet
		// checked.
		for (int i = items.length - 1; i >= 0; i--) {
			if (items[i][1] <= 0) {
				items = TextUtil.removeAt(items, i);
			}
		}
	}

	public static void removeItemSlot(int itemId) {
		// Deletes the first row with this id whatever its count. items must not be null.
		for (int i = 0; i < items.length; i++) {
			if (items[i][0] == itemId) {
				items = TextUtil.removeAt(items, i);
				return;
			}
		}
	}

	public static void loadTasks() {
		// Reads the task.bin rows between task and taskend once. Columns 0 to 2 become parallel
		// id, name and description arrays.
		if (taskNames == null) {
			String text = TextUtil.readText("/bin/task.bin");
			String[][] table = TextUtil.parseTable(text, "task", "taskend", null, "\t");

			for (int i = 0; table != null && i < table.length; i++) {
				taskIds = TextUtil.append(taskIds, TextUtil.toInt(table[i][0]));
				taskNames = TextUtil.append(taskNames, table[i][1]);
				taskDescs = TextUtil.append(taskDescs, table[i][2]);
				TextUtil.append(taskIds, TextUtil.toInt(table[i][3]));
			}
		}
	}

	public static void loadItems() {
		// Fills the parallel item arrays once. itemNames being non-null is the sign that loading
		// is done, so later calls return at once.
		if (itemNames == null) {
			if (itemTable == null) {
				String text = TextUtil.readText("/bin/item.bin");
				itemTable = TextUtil.parseTable(text, "item", "itemend", null, "\t");
				itemDefaultAni = TextUtil.extractSection(text, "itemDefaultAni:", "itemDefaultAniEnd");
			}

			for (int i = 0; i < itemTable.length; i++) {
				itemIds = TextUtil.append(itemIds, TextUtil.toInt(itemTable[i][0]));
				itemNames = TextUtil.append(itemNames, itemTable[i][1]);
				itemTypes = TextUtil.append(itemTypes, TextUtil.toInt(itemTable[i][2]));
				itemPrices = TextUtil.append(itemPrices, TextUtil.toInt(itemTable[i][3]));
				itemSellPrices = TextUtil.append(itemSellPrices, TextUtil.toInt(itemTable[i][4]));
				itemScope = TextUtil.append(itemScope, TextUtil.toInt(itemTable[i][5]));
				itemConsumable = TextUtil.append(itemConsumable, TextUtil.toInt(itemTable[i][6]));
				itemDescs = TextUtil.append(itemDescs, itemTable[i][7]);
				battleItemFlags = TextUtil.append(battleItemFlags, TextUtil.toInt(itemTable[i][8]));
				targetFlag = TextUtil.append(targetFlag, TextUtil.toInt(itemTable[i][9]));
				itemEffects = TextUtil.append(itemEffects, itemTable[i][10]);
			}
		}
	}

	/**
	 * 计算角色的属性值
	 */
	public static void writeStats(Unit role) {
		// Derived values go into fixed slots: 18 to 21 the four base attributes, 22 attack, 23
		// defense, 16 max HP, 17 max MP and 24 speed. The maxima are recomputed before the clamp
		// below, so the clamp uses current gear.
		role.stats[18] = role.calcStrength();
		role.stats[19] = role.calcAgility();
		role.stats[20] = role.calcStamina();
		role.stats[21] = role.calcIntellect();
		role.stats[22] = role.calcAttack();
		role.stats[23] = role.calcDefense();
		role.stats[16] = role.calcMaxHp();
		role.stats[17] = role.calcMaxMp();

		// Current HP (slot 3) and MP (slot 5) are cut down to the new maxima. Example: max HP
		// falling from 500 to 450 with 480 current leaves 450.
		if (role.stats[3] > role.stats[16]) {
			role.stats[3] = role.stats[16];
		}

		if (role.stats[5] > role.stats[17]) {
			role.stats[5] = role.stats[17];
		}

		role.stats[24] = role.calcSpeed();
	}

	public static LevelBuffer[] getAllPets() {
		// Returns a new array holding the same pet objects, or null when there are none.
		Vector list = new Vector();

		LevelBuffer[] result = null;

		for (byte i = 0; pets != null && i < pets.length; i++) {
			list.addElement(pets[i]);
		}

		if (list.size() > 0) {
			result = new LevelBuffer[list.size()];
			list.copyInto(result);
		}

		return result;
	}

	/**
	 * 活动队伍
	 */
	public static Unit[] getActiveRoles() {
		// Only the first four roles are checked. The result is null when none of them is active.
		Vector list = new Vector();

		Unit[] result = null;

		for (int i = 0; i < 4 && i < roles.length; i++) {
			if (roles[i].active) {
				list.addElement(roles[i]);
			}
		}

		if (list.size() > 0) {
			result = new Unit[list.size()];
			list.copyInto(result);
		}

		return result;
	}

	/**
	 * 未出征的宠物
	 */
	public static LevelBuffer[] getFreePets() {
		// Pets that are not in the party and still have HP (slot 1 above 0); null when there are
		// none.
		Vector list = new Vector();

		LevelBuffer[] result = null;

		for (byte i = 0; pets != null && i < pets.length; i++) {
			if (!pets[i].inParty && pets[i].points[1] > 0) {
				list.addElement(pets[i]);
			}
		}

		if (list.size() > 0) {
			result = new LevelBuffer[list.size()];
			list.copyInto(result);
		}

		return result;
	}

	/**
	 * Marks the pets that go into the coming battle: those in the battle party with hp left.
	 * GameScene.updateWorld clears the mark after the battle.
	 */
	public static void prepareBattle() {
		// Sets ready on every pet, so a pet that was ready before loses the mark unless it still
		// qualifies.
		for (int i = 0; pets != null && i < pets.length; i++) {
			pets[i].ready = pets[i].inParty && pets[i].points[1] > 0;
		}
	}

	/**
	 * 出征宠物
	 */
	public static Unit[] getRecruitedRoles() {
		// For each party pet with HP left, builds a battle Unit from its points and appends it to
		// roles. Then it returns the active units among the first four roles. Each call appends
		// new units, and setActiveParty cuts roles back to index 0.
		Vector list = new Vector();

		Unit[] result = null;

		for (byte i = 0; pets != null && i < pets.length; i++) {
			if (pets[i].inParty && pets[i].points[1] > 0) {
				LevelBuffer pet = pets[i];
				Unit unit = new Unit(Images.loadPet(pet.petType));
				unit.active = true;
				unit.name = pet.name;
				unit.actionIds = pet.elements;
				unit.stats = new int[Unit.statCount];
				// Pet points go to Unit stats: 0 to 0, 1 to 3, 2 to 16, 4 to 22, 6 to 23, 8 to
				// both 19 and 24, 10 to 1, 11 to 2, 18 to 5, 19 to 17, 20 to 25 and 17 to 10.
				// updatePetsFromRoles copies most of them back.
				unit.stats[0] = pet.points[0];
				unit.stats[3] = pet.points[1];
				unit.stats[16] = pet.points[2];
				unit.stats[22] = pet.points[4];
				unit.stats[23] = pet.points[6];
				unit.stats[19] = pet.points[8];
				unit.stats[1] = pet.points[10];
				unit.stats[2] = pet.points[11];
				unit.stats[24] = pet.points[8];
				unit.stats[5] = pet.points[18];
				unit.stats[17] = pet.points[19];
				unit.stats[25] = pet.points[20];
				unit.stats[10] = pet.points[17];
				unit.skillIds = pet.skillIds;
				unit.skills = pet.skills;
				// The unit's id is the pet type, and petUid links it back to its pet for
				// updatePetsFromRoles, applyGrowth and setActiveParty.
				unit.id = (short) pet.petType;
				unit.petUid = (short) pet.uid;
				unit.equips = null;
				unit.equips = new Equipment[8];

				if (roles == null) {
					roles = new Unit[1];
				} else {
					Unit[] grown = new Unit[roles.length + 1];

					System.arraycopy(roles, 0, grown, 0, roles.length);
					roles = grown;
				}

				roles[roles.length - 1] = unit;
			}
		}

		// Pets appended beyond index 3 are not part of the result.
		for (int i = 0; i < 4 && i < roles.length; i++) {
			if (roles[i].active) {
				list.addElement(roles[i]);
			}
		}

		if (list.size() > 0) {
			result = new Unit[list.size()];
			list.copyInto(result);
		}

		return result;
	}

	private static MonsterData[] createSkills(LevelBuffer pet) {
		// One MonsterData for each skill id, or null when the pet has no skill ids.
		if (pet.skillIds != null) {
			MonsterData[] skills = new MonsterData[pet.skillIds.length];

			for (int i = 0; i < pet.skillIds.length; i++) {
				skills[i] = new MonsterData(pet.skillIds[i]);
			}

			return skills;
		}

		return null;
	}

	/**
	 * Updates the save record with the same uid, or appends a new one. Pets with petType 0 or
	 * less never get a record. Arrays are shared, not copied.
	 */
	public static void mergePetSaves(LevelBuffer[] list) {
		boolean found = false;

		for (int i = 0; list != null && i < list.length; i++) {
			for (int j = 0; petSaves != null && j < petSaves.length; j++) {
				if (petSaves[j].uid == list[i].uid) {
					found = true;
					// 更新数据
					petSaves[j].points = list[i].points;
					petSaves[j].skillIds = list[i].skillIds;
					petSaves[j].skills = list[i].skills;
					petSaves[j].elements = list[i].elements;
					petSaves[j].name = list[i].name;
					petSaves[j].inParty = list[i].inParty;
					petSaves[j].growthCarries = list[i].growthCarries;
				}
			}

			// Only a new record takes petType and uid; an update leaves both as they were.
			if (!found && list[i].petType > 0) {
				if (petSaves == null) {
					petSaves = new LevelData[1];
				} else {
					LevelData[] grown = new LevelData[petSaves.length + 1];

					System.arraycopy(petSaves, 0, grown, 0, petSaves.length);
					petSaves = grown;
				}

				petSaves[petSaves.length - 1] = new LevelData();
				petSaves[petSaves.length - 1].points = list[i].points;
				petSaves[petSaves.length - 1].petType = list[i].petType;
				petSaves[petSaves.length - 1].skillIds = list[i].skillIds;
				petSaves[petSaves.length - 1].skills = list[i].skills;
				petSaves[petSaves.length - 1].name = list[i].name;
				petSaves[petSaves.length - 1].elements = list[i].elements;
				petSaves[petSaves.length - 1].uid = list[i].uid;
				petSaves[petSaves.length - 1].inParty = list[i].inParty;
				petSaves[petSaves.length - 1].growthCarries = list[i].growthCarries;
			}
		}
	}

	/**
	 * 把角色属性保存到角色存档中
	 */
	public static void mergeRoleSaves(Unit[] list) {
		// Null entries are skipped, and ids of 0 or less never get a record. roleId is stored as a
		// byte.
		boolean found = false;

		for (int i = 0; list != null && i < list.length; i++) {
			if (list[i] != null) {
				for (int j = 0; roleSaves != null && j < roleSaves.length; j++) {
					if (roleSaves[j].roleId != list[i].id) {
						continue;
					}

					found = true;

					// 更新数据
					roleSaves[j].stats = list[i].stats;
					roleSaves[j].skillIds = list[i].skillIds;
					roleSaves[j].skills = list[i].skills;
					roleSaves[j].equipIds = list[i].equipIds;
					roleSaves[j].equips = list[i].equips;
					roleSaves[j].actionIds = list[i].actionIds;
					break;
				}

				// A new record also takes the unit's position and direction. An update leaves
				// them, and saveGame refreshes the leader's position itself before writing.
				if (!found && list[i].id > 0) {
					if (roleSaves == null) {
						roleSaves = new RoleSave[1];
					} else {
						RoleSave[] grown = new RoleSave[roleSaves.length + 1];

						System.arraycopy(roleSaves, 0, grown, 0, roleSaves.length);
						roleSaves = grown;
					}

					roleSaves[roleSaves.length - 1] = new RoleSave();
					roleSaves[roleSaves.length - 1].roleId = (byte) list[i].id;
					roleSaves[roleSaves.length - 1].stats = list[i].stats;
					roleSaves[roleSaves.length - 1].skillIds = list[i].skillIds;
					roleSaves[roleSaves.length - 1].skills = list[i].skills;
					roleSaves[roleSaves.length - 1].equipIds = list[i].equipIds;
					roleSaves[roleSaves.length - 1].equips = list[i].equips;
					roleSaves[roleSaves.length - 1].posX = list[i].x;
					roleSaves[roleSaves.length - 1].posY = list[i].y;
					roleSaves[roleSaves.length - 1].direction = list[i].direction;
					roleSaves[roleSaves.length - 1].actionIds = list[i].actionIds;
				}
			}
		}
	}

	/**
	 * 将宠物原属性保存下来
	 */
	public static void updatePetsFromRoles(Unit[] list) {
		// This placeholder is replaced by the matching pet whenever found is true.
		LevelBuffer pet = new LevelBuffer();

		// Index 0 is the leader, so matching starts at 1. Units are matched by petUid against the
		// pet's uid.
		for (int i = 1; list != null && i < list.length; i++) {
			if (list[i] != null) {
				boolean found = false;

				for (int j = 0; pets != null && j < pets.length; j++) {
					if (list[i].petUid == pets[j].uid) {
						found = true;
						pet = pets[j];
						break;
					}
				}

				if (found) {
					// Reverses getRecruitedRoles for the battle-changed values. The growth slots
					// 3, 5, 7 and 9 and max MP (slot 19) are not touched.
					pet.points[0] = list[i].stats[0];
					pet.points[1] = list[i].stats[3];
					pet.points[2] = list[i].stats[16];
					pet.points[4] = list[i].stats[22];
					pet.points[6] = list[i].stats[23];
					pet.points[8] = list[i].stats[19];
					pet.points[10] = list[i].stats[1];
					pet.points[11] = list[i].stats[2];
					pet.points[18] = list[i].stats[5];
					pet.points[20] = list[i].stats[25];
					pet.points[17] = list[i].stats[10];

					mergePetSaves(new LevelBuffer[] { pet });
				}
			}
		}
	}

	public static void levelUpStats(LevelBuffer pet) {
		// Records loaded without carries start from zero for all four stats.
		if (pet.growthCarries == null) {
			pet.growthCarries = new short[4];
		}

		// Growth is kept in thousandths. Whole points go to the stat now, and the remainder builds
		// up in growthCarries. Example: growth 2350 with carry 800 gives 2 + 1 = 3 points and a new
		// carry of 150.
		int gain = pet.points[3] / 1000;
		int carry = pet.points[3] % 1000 + pet.growthCarries[0];

		if (carry >= 1000) {
			gain++;
			pet.growthCarries[0] = (short) (carry - 1000);
		} else {
			pet.growthCarries[0] = (short) carry;
		}

		// 重新修改、刷新属性
		pet.points[2] += gain;

		gain = pet.points[5] / 1000;
		carry = pet.points[5] % 1000 + pet.growthCarries[1];

		if (carry >= 1000) {
			gain++;
			pet.growthCarries[1] = (short) (carry - 1000);
		} else {
			pet.growthCarries[1] = (short) carry;
		}

		pet.points[4] += gain;

		gain = pet.points[7] / 1000;
		carry = pet.points[7] % 1000 + pet.growthCarries[2];

		if (carry >= 1000) {
			gain++;
			pet.growthCarries[2] = (short) (carry - 1000);
		} else {
			pet.growthCarries[2] = (short) carry;
		}

		pet.points[6] += gain;

		gain = pet.points[9] / 1000;
		carry = pet.points[9] % 1000 + pet.growthCarries[3];

		if (carry >= 1000) {
			gain++;
			pet.growthCarries[3] = (short) (carry - 1000);
		} else {
			pet.growthCarries[3] = (short) carry;
		}

		pet.points[8] += gain;

		// Each level adds 2 to slot 17, capped at 100.
		pet.points[17] += 2;

		if (pet.points[17] > 100) {
			pet.points[17] = 100;
		}
	}

	/**
	 * Uses the same carry rule as levelUpStats, but the gains go to the unit's stats 16, 22, 23
	 * and 19. The carries stay in the matching pet's growthCarries and the pet's points are not
	 * changed; updatePetsFromRoles copies the unit back.
	 */
	public static void applyGrowth(Unit role) {
		for (int i = 0; pets != null && i < pets.length; i++) {
			if (role.petUid != pets[i].uid) {
				continue;
			}

			if (pets[i].growthCarries == null) {
				pets[i].growthCarries = new short[4];
			}

			int gain = pets[i].points[3] / 1000;
			int carry = pets[i].points[3] % 1000 + pets[i].growthCarries[0];

			if (carry >= 1000) {
				gain++;
				pets[i].growthCarries[0] = (short) (carry - 1000);
			} else {
				pets[i].growthCarries[0] = (short) carry;
			}

			role.stats[16] += gain;

			gain = pets[i].points[5] / 1000;
			carry = pets[i].points[5] % 1000 + pets[i].growthCarries[1];

			if (carry >= 1000) {
				gain++;
				pets[i].growthCarries[1] = (short) (carry - 1000);
			} else {
				pets[i].growthCarries[1] = (short) carry;
			}

			role.stats[22] += gain;

			gain = pets[i].points[7] / 1000;
			carry = pets[i].points[7] % 1000 + pets[i].growthCarries[2];

			if (carry >= 1000) {
				gain++;
				pets[i].growthCarries[2] = (short) (carry - 1000);
			} else {
				pets[i].growthCarries[2] = (short) carry;
			}

			role.stats[23] += gain;

			gain = pets[i].points[9] / 1000;
			carry = pets[i].points[9] % 1000 + pets[i].growthCarries[3];

			if (carry >= 1000) {
				gain++;
				pets[i].growthCarries[3] = (short) (carry - 1000);
			} else {
				pets[i].growthCarries[3] = (short) carry;
			}

			role.stats[19] += gain;

			// stats[10] gains 2, capped at 100. Both the return and the break end the search at
			// the first pet whose uid matches.
			role.stats[10] += 2;

			if (role.stats[10] > 100) {
				role.stats[10] = 100;
				return;
			}

			break;
		}
	}

	public static boolean saveProgress(byte slot) {
		// Records the slot's summary (leader name, leader level, current time), then rewrites the
		// progress store with all three summaries.
		slotUsed[slot] = 1;
		slotNames[slot] = roleNames[0];
		slotLevels[slot] = (short) roles[0].stats[0];

		// Times are taken in GMT+8.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);

		slotYears[slot] = (short) year;
		// Calendar months count from 0, so 1 is added to store 1 to 12.
		slotMonths[slot] = (byte) (month + 1);
		slotDays[slot] = (byte) day;
		slotHours[slot] = (byte) hour;
		slotMinutes[slot] = (byte) minute;
		slotSeconds[slot] = (byte) second;

		RecordStore store = null;

		// Deleting and recreating the store leaves it with only the record added below, which is
		// the first one loadProgress reads.
		try {
			store = RecordStore.openRecordStore(progressStore, true);
			store.closeRecordStore();
			RecordStore.deleteRecordStore(progressStore);
			store = RecordStore.openRecordStore(progressStore, true);
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);

		try {
			for (int i = 0; i < 3; i++) {
				out.writeByte(slotUsed[i]);

				// Each slot writes a used byte. Only used slots add UTF name, short level, short
				// year and five bytes for month to second, the order loadProgress reads.
				if (slotUsed[i] == 1) {
					out.writeUTF(slotNames[i]);
					out.writeShort(slotLevels[i]);
					out.writeShort(slotYears[i]);
					out.writeByte(slotMonths[i]);
					out.writeByte(slotDays[i]);
					out.writeByte(slotHours[i]);
					out.writeByte(slotMinutes[i]);
					out.writeByte(slotSeconds[i]);
				}
			}

			byte[] data = bytes.toByteArray();
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
			return false;
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
			return false;
		} catch (RecordStoreException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean loadSettings(String storeName) {
		// Reads the first record of the store as three flag bytes, an upgrade level byte and an
		// int, the order saveSettings writes. It returns false when the store is missing or empty,
		// or a read fails.
		RecordStore store = null;
		byte[] data = null;

		try {
			store = RecordStore.openRecordStore(storeName, false);

			RecordEnumeration records = store.enumerateRecords(null, null, false);

			if (records.hasNextElement()) {
				data = store.getRecord(records.nextRecordId());
			}
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}

		if (data != null) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

			try {
				SmsPurchaseScreen.powerUpPurchased = in.readByte() == 1;
				SmsPurchaseScreen.bonusUnlocked = in.readByte() == 1;
				SmsPurchaseScreen.featureUnlocked = in.readByte() == 1;
				SmsPurchaseScreen.upgradeLevel = in.readByte();
				SmsPurchaseScreen.spentAmount = in.readInt();

				store.closeRecordStore();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
				return false;
			} catch (RecordStoreFullException e) {
				e.printStackTrace();
				return false;
			} catch (RecordStoreException e) {
				e.printStackTrace();
				return false;
			}
		}

		return false;
	}

	/**
	 * 从硬盘加载存档数据
	 */
	private static boolean loadGame(String storeName) {
		// Reads the first record of the store in exactly the order saveGame writes it, so a change
		// to either method must be made in both.
		RecordStore store = null;
		byte[] data = null;

		try {
			store = RecordStore.openRecordStore(storeName, false);

			RecordEnumeration records = store.enumerateRecords(null, null, false);

			if (records.hasNextElement()) {
				data = store.getRecord(records.nextRecordId());
			} else {
				store.closeRecordStore();
			}
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}

		if (data != null) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

			try {
				// The record is already copied out, so the store is closed before a read can fail.
				store.closeRecordStore();
				phase = in.readByte();
				gameLevel = in.readByte();
				currentScene = in.readShort();

				// 音效播放加载
				GameConfig2.playMusic = in.readByte() == 1;

				// Each list is a short count followed by shorts. A zero count sets removedRoleIds,
				// openedBoxIds and finishedEvents to null; the lists after them are only assigned
				// when their count is positive.
				short count = in.readShort();

				if (count > 0) {
					removedRoleIds = new short[count];

					for (int i = 0; i < count; i++) {
						removedRoleIds[i] = in.readShort();
					}
				} else {
					removedRoleIds = null;
				}

				count = in.readShort();

				if (count > 0) {
					openedBoxIds = new short[count];

					for (int i = 0; i < count; i++) {
						openedBoxIds[i] = in.readShort();
					}
				} else {
					openedBoxIds = null;
				}

				count = in.readShort();

				if (count > 0) {
					finishedEvents = new short[count];

					for (int i = 0; i < count; i++) {
						finishedEvents[i] = in.readShort();
					}
				} else {
					finishedEvents = null;
				}

				count = in.readShort();

				if (count > 0) {
					activeTasks = new short[count];

					for (int i = 0; i < count; i++) {
						activeTasks[i] = in.readShort();
					}
				}

				count = in.readShort();

				if (count > 0) {
					finishedTasks = new short[count];

					for (int i = 0; i < count; i++) {
						finishedTasks[i] = in.readShort();
					}
				}

				// roleIds, petTypes and petUids each start with a single count byte; partyPetCount
				// sits between the last two.
				byte byteCount = in.readByte();

				if (byteCount > 0) {
					roleIds = new byte[byteCount];

					for (int i = 0; i < roleIds.length; i++) {
						roleIds[i] = in.readByte();
					}
				}

				byteCount = in.readByte();

				if (byteCount > 0) {
					petTypes = new short[byteCount];

					for (int i = 0; i < petTypes.length; i++) {
						petTypes[i] = in.readShort();
					}
				}

				partyPetCount = in.readByte();

				byteCount = in.readByte();

				if (byteCount > 0) {
					petUids = new int[byteCount];

					for (int i = 0; i < petUids.length; i++) {
						petUids[i] = in.readInt();
					}
				}

				count = in.readShort();

				if (count > 0) {
					items = new short[count][2];

					for (int i = 0; i < items.length; i++) {
						items[i][0] = in.readShort();
						items[i][1] = in.readShort();
					}
				}

				// The bag is read as eight slots. Each slot has a short count, then each entry has
				// an id byte. A positive id is followed by a quality byte, socketsUsed, nine
				// shorts, an extra-skill count with its shorts, and five stat shorts.
				equipIds = new short[8][];
				equips = new Equipment[8][];

				for (int slot = 0; slot < 8; slot++) {
					short slotCount = in.readShort();

					if (slotCount > 0) {
						equipIds[slot] = new short[slotCount];
						equips[slot] = new Equipment[slotCount];

						for (int i = 0; i < slotCount; i++) {
							byte equipId = in.readByte();
							equipIds[slot][i] = (short) equipId;

							if (equipId > 0) {
								in.readByte();
								Equipment equip = new Equipment(equipId);
								equips[slot][i] = equip;
								equip.socketsUsed = in.readByte();
								equip.strength = in.readShort();
								equip.agility = in.readShort();
								equip.physique = in.readShort();
								equip.durability = in.readShort();
								equip.attackBonus = in.readShort();
								equip.defenseBonus = in.readShort();
								equip.dodgeBonus = in.readShort();
								equip.socketSlots = in.readShort();

								byte skillCount = in.readByte();

								if (skillCount > 0) {
									equip.extraSkills = new short[skillCount];

									for (int k = 0; k < skillCount; k++) {
										equip.extraSkills[k] = in.readShort();
									}
								} else {
									equip.extraSkills = null;
								}

								equip.hpStat = in.readShort();
								equip.attackStat = in.readShort();
								equip.defenseStat = in.readShort();
								equip.dodgeStat = in.readShort();
								equip.socketStat = in.readShort();
							}
						}
					}
				}

				// 读取剩余金钱
				if ((money = in.readInt()) < 0) {
					money = 99999;
				}

				// Each role record holds: id byte, stat count byte with ints, four action bytes,
				// skill count byte with shorts, equipment in the bag's layout, then x and y shorts
				// and direction and state bytes.
				byte roleCount = in.readByte();

				if (roleCount > 0) {
					roleSaves = new RoleSave[roleCount];

					for (int i = 0; roleSaves != null && i < roleSaves.length; i++) {
						roleSaves[i] = new RoleSave();
						roleSaves[i].roleId = in.readByte();

						byte statCount = in.readByte();

						if (statCount > 0) {
							roleSaves[i].stats = new int[statCount];

							for (int j = 0; j < statCount; j++) {
								roleSaves[i].stats[j] = in.readInt();
							}
						}

						roleSaves[i].actionIds = new byte[4];

						for (int j = 0; j < 4; j++) {
							roleSaves[i].actionIds[j] = in.readByte();
						}

						byte skillCount = in.readByte();

						if (skillCount > 0) {
							roleSaves[i].skillIds = new short[skillCount];
							roleSaves[i].skills = new MonsterData[skillCount];

							for (int j = 0; j < roleSaves[i].skillIds.length; j++) {
								short skillId = in.readShort();
								roleSaves[i].skillIds[j] = skillId;
								roleSaves[i].skills[j] = new MonsterData(skillId);
							}
						}

						short equipCount = in.readShort();

						if (equipCount > 0) {
							roleSaves[i].equipIds = new short[equipCount];
							roleSaves[i].equips = new Equipment[equipCount];

							for (int j = 0; j < roleSaves[i].equipIds.length; j++) {
								byte equipId = in.readByte();
								roleSaves[i].equipIds[j] = (short) equipId;

								if (equipId > 0) {
									in.readByte();
									Equipment equip = new Equipment(equipId);
									roleSaves[i].equips[j] = equip;
									equip.socketsUsed = in.readByte();
									equip.strength = in.readShort();
									equip.agility = in.readShort();
									equip.physique = in.readShort();
									equip.durability = in.readShort();
									equip.attackBonus = in.readShort();
									equip.defenseBonus = in.readShort();
									equip.dodgeBonus = in.readShort();
									equip.socketSlots = in.readShort();

									byte extraCount = in.readByte();

									if (extraCount > 0) {
										equip.extraSkills = new short[extraCount];

										for (int k = 0; k < extraCount; k++) {
											equip.extraSkills[k] = in.readShort();
										}
									} else {
										equip.extraSkills = null;
									}

									equip.hpStat = in.readShort();
									equip.attackStat = in.readShort();
									equip.defenseStat = in.readShort();
									equip.dodgeStat = in.readShort();
									equip.socketStat = in.readShort();
								}
							}
						}

						roleSaves[i].posX = in.readShort();
						roleSaves[i].posY = in.readShort();
						roleSaves[i].direction = in.readByte();
						roleSaves[i].state = in.readByte();
					}
				}

				// Each pet record holds: int type, UTF name, point count byte with ints, inParty
				// boolean, four element bytes, skill count byte with shorts, int uid, and a carry
				// count byte with shorts. A zero carry count becomes four zeros.
				byte petCount = in.readByte();

				if (petCount > 0) {
					petSaves = new LevelData[petCount];

					for (int i = 0; petSaves != null && i < petSaves.length; i++) {
						petSaves[i] = new LevelData();
						petSaves[i].petType = in.readInt();
						petSaves[i].name = in.readUTF();

						byte pointCount = in.readByte();

						if (pointCount > 0) {
							petSaves[i].points = new int[pointCount];

							for (int j = 0; j < pointCount; j++) {
								petSaves[i].points[j] = in.readInt();
							}
						}

						petSaves[i].inParty = in.readBoolean();
						petSaves[i].elements = new byte[4];

						for (int j = 0; j < 4; j++) {
							petSaves[i].elements[j] = in.readByte();
						}

						byte skillCount = in.readByte();

						if (skillCount > 0) {
							petSaves[i].skillIds = new short[skillCount];
							petSaves[i].skills = new MonsterData[skillCount];

							for (int j = 0; j < skillCount; j++) {
								short skillId = in.readShort();
								petSaves[i].skillIds[j] = skillId;
								petSaves[i].skills[j] = new MonsterData(skillId);
							}
						}

						petSaves[i].uid = in.readInt();

						byte tableCount = in.readByte();

						if (tableCount > 0) {
							petSaves[i].growthCarries = new short[tableCount];

							for (int j = 0; j < tableCount; j++) {
								short value = in.readShort();
								petSaves[i].growthCarries[j] = value;
							}
						} else {
							petSaves[i].growthCarries = new short[4];
						}
					}
				}

				// The record ends with heroId, two SmsPurchaseScreen values and the leader name.
				heroId = in.readShort();
				SmsPurchaseScreen.rewardClaimed = in.readBoolean();
				SmsPurchaseScreen.rewardMultiplier = in.readInt();

				// This overwrites the leader's display name, so loadSceneAndRoleTables must already
				// have filled roleNames.
				roleNames[0] = in.readUTF();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
				return false;
			} catch (RecordStoreFullException e) {
				e.printStackTrace();
				return false;
			} catch (RecordStoreException e) {
				e.printStackTrace();
				return false;
			}

			// Loading the winStore slot leaves loadedFromSave unchanged.
			if (!storeName.equals(winStore)) {
				loadedFromSave = true;
			}

			return true;
		}

		return false;
	}

	public static boolean saveSettings(String storeName) {
		// Rewrites the store with one record: three flag bytes, upgradeLevel as a byte and
		// spentAmount as an int. loadSettings reads them in the same order.
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore(storeName, true);
			store.closeRecordStore();
			RecordStore.deleteRecordStore(storeName);
			store = RecordStore.openRecordStore(storeName, true);
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);

		try {
			out.writeByte(SmsPurchaseScreen.powerUpPurchased ? 1 : 0);
			out.writeByte(SmsPurchaseScreen.bonusUnlocked ? 1 : 0);
			out.writeByte(SmsPurchaseScreen.featureUnlocked ? 1 : 0);
			out.writeByte(SmsPurchaseScreen.upgradeLevel);
			out.writeInt(SmsPurchaseScreen.spentAmount);

			byte[] data = bytes.toByteArray();
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
			return false;
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
			return false;
		} catch (RecordStoreException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean saveGame(byte slot) {
		// The slot becomes the one later saves (after a purchase) go to. Roles and pets are
		// merged into roleSaves and petSaves first, because only the save copies are serialized
		// below.
		currentSlot = slot;
		saveSettings(smsStore);
		mergeRoleSaves(roles);
		mergePetSaves(pets);

		RecordStore store = null;
		String storeName = slotStore1;

		// Slots 0 to 2 pick the three progress stores and 3 picks winStore. Any other value keeps
		// slotStore1.
		switch (slot) {
		case 0:
			storeName = slotStore1;
			break;
		case 1:
			storeName = slotStore2;
			break;
		case 2:
			storeName = slotStore3;
			break;
		case 3:
			storeName = winStore;
			break;
		default:
			break;
		}

		try {
			store = RecordStore.openRecordStore(storeName, true);
			store.closeRecordStore();
			RecordStore.deleteRecordStore(storeName);
			store = RecordStore.openRecordStore(storeName, true);
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);

		try {
			// The header is phase, gameLevel, currentScene and the music flag as one byte.
			out.writeByte(phase);
			out.writeByte(gameLevel);
			out.writeShort(currentScene);
			out.writeByte(GameConfig2.playMusic ? 1 : 0);

			// Each list is written as a short count followed by its shorts, with a null list
			// written as a count of 0.
			short removedCount = (short) (removedRoleIds != null ? removedRoleIds.length : 0);
			out.writeShort(removedCount);

			if (removedCount > 0) {
				for (int i = 0; i < removedCount; i++) {
					out.writeShort(removedRoleIds[i]);
				}
			}

			int openedCount = openedBoxIds != null ? openedBoxIds.length : 0;
			out.writeShort(openedCount);

			if (openedCount > 0) {
				for (int i = 0; i < openedCount; i++) {
					out.writeShort(openedBoxIds[i]);
				}
			}

			int eventCount = finishedEvents != null ? finishedEvents.length : 0;
			out.writeShort(eventCount);

			if (eventCount > 0) {
				for (int i = 0; i < eventCount; i++) {
					out.writeShort(finishedEvents[i]);
				}
			}

			short taskCount = (short) (activeTasks != null ? activeTasks.length : 0);
			out.writeShort(taskCount);

			if (taskCount > 0) {
				for (int i = 0; i < taskCount; i++) {
					out.writeShort(activeTasks[i]);
				}
			}

			int doneCount = finishedTasks != null ? finishedTasks.length : 0;
			out.writeShort(doneCount);

			if (doneCount > 0) {
				for (int i = 0; i < doneCount; i++) {
					out.writeShort(finishedTasks[i]);
				}
			}

			// roleIds goes out as one length byte followed by its raw bytes.
			out.writeByte(roleIds.length);
			out.write(roleIds);

			if (petTypes != null) {
				out.writeByte(petTypes.length);

				for (int i = 0; i < petTypes.length; i++) {
					out.writeShort(petTypes[i]);
				}
			} else {
				out.writeByte(0);
			}

			out.writeByte(partyPetCount);

			if (petUids != null) {
				out.writeByte(petUids.length);

				for (int i = 0; i < petUids.length; i++) {
					out.writeInt(petUids[i]);
				}
			} else {
				out.writeByte(0);
			}

			if (items != null) {
				out.writeShort(items.length);

				for (int i = 0; i < items.length; i++) {
					out.writeShort(items[i][0]);
					out.writeShort(items[i][1]);
				}
			} else {
				out.writeShort(0);
			}

			// equipIds must hold eight slot arrays here, as loadAll and loadGame create.
			for (int slotIndex = 0; slotIndex < 8; slotIndex++) {
				int slotCount = equipIds[slotIndex] != null ? equipIds[slotIndex].length : 0;
				out.writeShort(slotCount);

				if (slotCount > 0) {
					for (int i = 0; i < slotCount; i++) {
						short equipId = equipIds[slotIndex][i];
						out.writeByte(equipId);

						if (equipId > 0) {
							Equipment equip = equips[slotIndex][i];
							out.writeByte(equip.quality);
							out.writeByte(equip.socketsUsed);
							out.writeShort(equip.strength);
							out.writeShort(equip.agility);
							out.writeShort(equip.physique);
							out.writeShort(equip.durability);
							out.writeShort(equip.attackBonus);
							out.writeShort(equip.defenseBonus);
							out.writeShort(equip.dodgeBonus);
							out.writeShort(equip.socketSlots);
							out.writeByte(equip.extraSkills != null ? equip.extraSkills.length : 0);

							for (int k = 0; equip.extraSkills != null && k < equip.extraSkills.length; k++) {
								out.writeShort(equip.extraSkills[k]);
							}

							out.writeShort(equip.hpStat);
							out.writeShort(equip.attackStat);
							out.writeShort(equip.defenseStat);
							out.writeShort(equip.dodgeStat);
							out.writeShort(equip.socketStat);
						}
					}
				}
			}

			if (money < 0) {
				money = 99999;
			}

			out.writeInt(money);

			out.writeByte(roleSaves != null ? roleSaves.length : 0);

			for (int i = 0; roleSaves != null && i < roleSaves.length; i++) {
				out.writeByte(roleSaves[i].roleId);

				out.writeByte(roleSaves[i].stats.length);

				for (int j = 0; j < roleSaves[i].stats.length; j++) {
					out.writeInt(roleSaves[i].stats[j]);
				}

				for (int j = 0; j < roleSaves[i].actionIds.length; j++) {
					out.writeByte(roleSaves[i].actionIds[j]);
				}

				if (roleSaves[i].skillIds != null) {
					out.writeByte(roleSaves[i].skillIds.length);

					for (int j = 0; j < roleSaves[i].skillIds.length; j++) {
						out.writeShort(roleSaves[i].skillIds[j]);
					}
				} else {
					out.writeByte(0);
				}

				if (roleSaves[i].equipIds != null) {
					out.writeShort(roleSaves[i].equipIds.length);

					for (int j = 0; j < roleSaves[i].equipIds.length; j++) {
						short equipId = roleSaves[i].equipIds[j];
						out.writeByte(equipId);

						if (equipId > 0) {
							if (roleSaves[i].equips == null) {
								System.out.println("roleDatas[i].equip==null");
							}

							Equipment equip = roleSaves[i].equips[j];
							out.writeByte(equip.quality);
							out.writeByte(equip.socketsUsed);
							out.writeShort(equip.strength);
							out.writeShort(equip.agility);
							out.writeShort(equip.physique);
							out.writeShort(equip.durability);
							out.writeShort(equip.attackBonus);
							out.writeShort(equip.defenseBonus);
							out.writeShort(equip.dodgeBonus);
							out.writeShort(equip.socketSlots);
							out.writeByte(equip.extraSkills != null ? equip.extraSkills.length : 0);

							for (int k = 0; equip.extraSkills != null && k < equip.extraSkills.length; k++) {
								out.writeShort(equip.extraSkills[k]);
							}

							out.writeShort(equip.hpStat);
							out.writeShort(equip.attackStat);
							out.writeShort(equip.defenseStat);
							out.writeShort(equip.dodgeStat);
							out.writeShort(equip.socketStat);
						}
					}
				} else {
					out.writeShort(0);
				}

				// The leader's position comes from the live unit at save time. Other records keep
				// the position stored when they were created or loaded.
				if (roleSaves[i].roleId == roles[0].id) {
					roleSaves[i].posX = roles[0].x;
					roleSaves[i].posY = roles[0].y;
					roleSaves[i].direction = roles[0].direction;
				}

				out.writeShort(roleSaves[i].posX);
				out.writeShort(roleSaves[i].posY);
				out.writeByte(roleSaves[i].direction);
				out.writeByte(roleSaves[i].state);
			}

			out.writeByte(petSaves != null ? petSaves.length : 0);

			for (int i = 0; petSaves != null && i < petSaves.length; i++) {
				out.writeInt(petSaves[i].petType);
				out.writeUTF(petSaves[i].name);
				// The points count is one byte, so up to 127 points load back as a positive count.
				out.writeByte(petSaves[i].points.length);

				for (int j = 0; j < petSaves[i].points.length; j++) {
					out.writeInt(petSaves[i].points[j]);
				}

				out.writeBoolean(petSaves[i].inParty);

				// loadGame always reads exactly four bytes here, so elements must hold four
				// entries.
				for (int j = 0; j < petSaves[i].elements.length; j++) {
					out.writeByte(petSaves[i].elements[j]);
				}

				if (petSaves[i].skillIds != null) {
					out.writeByte(petSaves[i].skillIds.length);

					for (int j = 0; j < petSaves[i].skillIds.length; j++) {
						out.writeShort(petSaves[i].skillIds[j]);
					}
				} else {
					out.writeByte(0);
				}

				out.writeInt(petSaves[i].uid);

				// Carries are written with their count; a null array is written as 0, which
				// loadGame turns into four zeros.
				if (petSaves[i].growthCarries != null) {
					out.writeByte(petSaves[i].growthCarries.length);

					for (int j = 0; j < petSaves[i].growthCarries.length; j++) {
						out.writeShort(petSaves[i].growthCarries[j]);
					}
				} else {
					out.writeByte(0);
				}
			}

			// The tail matches the last four reads of loadGame.
			out.writeShort(heroId);
			out.writeBoolean(SmsPurchaseScreen.rewardClaimed);
			out.writeInt(SmsPurchaseScreen.rewardMultiplier);
			out.writeUTF(roleNames[0]);

			byte[] data = bytes.toByteArray();
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
			return false;
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
			return false;
		} catch (RecordStoreException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean loadProgress() {
		// Reads the three slot summaries saved by saveProgress. A slot whose used byte is not 1
		// keeps its previous name, level and time. Returns false when the store is missing or
		// empty, or a read fails.
		RecordStore store = null;
		byte[] data = null;

		try {
			store = RecordStore.openRecordStore(progressStore, false);

			RecordEnumeration records = store.enumerateRecords(null, null, false);

			if (records.hasNextElement()) {
				data = store.getRecord(records.nextRecordId());
			} else {
				store.closeRecordStore();
			}
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}

		if (data != null) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

			try {
				// The record is already copied out, so the store is closed before a read can fail.
				store.closeRecordStore();
				for (int i = 0; i < 3; i++) {
					slotUsed[i] = in.readByte();

					if (slotUsed[i] == 1) {
						slotNames[i] = in.readUTF();
						slotLevels[i] = in.readShort();
						slotYears[i] = in.readShort();
						slotMonths[i] = in.readByte();
						slotDays[i] = in.readByte();
						slotHours[i] = in.readByte();
						slotMinutes[i] = in.readByte();
						slotSeconds[i] = in.readByte();
					}
				}

				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
				return false;
			} catch (RecordStoreFullException e) {
				e.printStackTrace();
				return false;
			} catch (RecordStoreException e) {
				e.printStackTrace();
				return false;
			}
		}

		return false;
	}

	public static void resetSession() {
		// Clears progress lists and the bag, keeps only the first role and its id, empties every
		// equipment slot, moves the leader to 0,0 and forgets the scene's last map. Money, pets
		// and the save records are left as they are.
		removedRoleIds = null;
		phase = 1;
		openedBoxIds = null;
		finishedEvents = null;
		items = null;

		if (roleIds.length > 1) {
			byte[] kept = new byte[1];
			System.arraycopy(roleIds, 0, kept, 0, kept.length);
			roleIds = null;
			roleIds = kept;
		}

		if (roles.length > 1) {
			Unit[] kept = new Unit[1];
			System.arraycopy(roles, 0, kept, 0, kept.length);
			roles = null;
			roles = kept;
		}

		// The eight slot cells of equipIds stay in place but are emptied, while equips itself is
		// set to null below.
		for (int i = 0; i < equipIds.length; i++) {
			if (equipIds[i] != null) {
				equipIds[i] = null;
			}
		}

		roles[0].x = 0;
		roles[0].y = 0;

		GameCanvas.instance.scene.lastMapName = null;
		equips = null;
	}

	public static void clearRuntimeData() {
		// Drops all runtime lists and the parsed tables, so the next load parses them again. The
		// item arrays built by loadItems stay filled, so loadItems does not rebuild them.
		removedRoleIds = null;
		openedBoxIds = null;
		finishedEvents = null;
		roleIds = null;
		roles = null;
		items = null;
		equipIds = null;
		money = 0;
		roleSaves = null;
		equips = null;
		pets = null;
		petTypes = null;
		petSaves = null;
		petUids = null;
		itemTable = null;
		sceneTable = null;
		roleTable = null;
		skillTable = null;
		equipTable = null;
		teamTable = null;
		activeTasks = null;
		finishedTasks = null;
		sceneChangeData = null;
	}

	/**
	 * 根据装备在物品栏中的排列号来获取装备的id
	 *
	 * @return {0}记录装备所在背包，{1}记录装备在该包中的位置
	 */
	public static int[] getEquipSlot(int position) {
		if (position < 0) {
			System.out.println("getEquipIdFromBag 物品在物品栏中的序号不能为负数");
		}

		if (equipIds == null) {
			return new int[] { -1, -1 };
		}

		int[] result = { 0, 0 };

		byte size0, size1, size2, size3, size4, size5, size6, size7;

		if (equipIds[0] != null) {
			size0 = (byte) equipIds[0].length;
		} else {
			size0 = 0;
		}

		if (equipIds[1] != null) {
			size1 = (byte) equipIds[1].length;
		} else {
			size1 = 0;
		}

		if (equipIds[2] != null) {
			size2 = (byte) equipIds[2].length;
		} else {
			size2 = 0;
		}

		if (equipIds[3] != null) {
			size3 = (byte) equipIds[3].length;
		} else {
			size3 = 0;
		}

		if (equipIds[4] != null) {
			size4 = (byte) equipIds[4].length;
		} else {
			size4 = 0;
		}

		if (equipIds[5] != null) {
			size5 = (byte) equipIds[5].length;
		} else {
			size5 = 0;
		}

		if (equipIds[6] != null) {
			size6 = (byte) equipIds[6].length;
		} else {
			size6 = 0;
		}

		if (equipIds[7] != null) {
			size7 = (byte) equipIds[7].length;
		} else {
			size7 = 0;
		}

		// Positions run through the eight slots in order. Example: slot sizes {2, 0, 3, …} put
		// position 4 in slot 2 at index 4 − 2 − 0 = 2. A position past the total gives {-1, -1}.
		// Sizes are cast to byte.
		if (position < size0) {
			result[0] = 0;
			result[1] = position;
		} else if (position < size0 + size1) {
			result[0] = 1;
			result[1] = position - size0;
		} else if (position < size0 + size1 + size2) {
			result[0] = 2;
			result[1] = position - size0 - size1;
		} else if (position < size0 + size1 + size2 + size3) {
			result[0] = 3;
			result[1] = position - size0 - size1 - size2;
		} else if (position < size0 + size1 + size2 + size3 + size4) {
			result[0] = 4;
			result[1] = position - size0 - size1 - size2 - size3;
		} else if (position < size0 + size1 + size2 + size3 + size4 + size5) {
			result[0] = 5;
			result[1] = position - size0 - size1 - size2 - size3 - size4;
		} else if (position < size0 + size1 + size2 + size3 + size4 + size5
				+ size6) {
			result[0] = 6;
			result[1] = position - size0 - size1 - size2 - size3 - size4 - size5;
		} else if (position < size0 + size1 + size2 + size3 + size4 + size5
				+ size6 + size7) {
			result[0] = 7;
			result[1] = position - size0 - size1 - size2 - size3 - size4 - size5
					- size6;
		} else {
			result[0] = -1;
			result[1] = -1;
			System.out.println("根据装备在物品栏中的排列号来获取装备的id出错！");
		}

		return result;
	}

	public static void removeEquipAt(int slot, int index) {
		// Removes the same index from both parallel arrays. removeEquipObjectAt returns null when
		// the slot held one piece.
		equipIds[slot] = TextUtil.removeAt(equipIds[slot], index);
		equips[slot] = removeEquipObjectAt(equips[slot], index);
	}

	/**
	 * 从背包中删除一件装备
	 */
	public static void removeEquipById(int equipId) {
		Equipment.loadTables();
		// Equipment.slots is 1-based, so subtracting 1 gives the bag slot. If the id occurs more
		// than once, the last occurrence is removed.
		int slot = Equipment.slots[indexOfEquip(equipId)] - 1;

		if (equipIds[slot] != null && equipIds[slot].length > 0) {
			int index = 0;

			for (int i = 0; i < equipIds[slot].length; i++) {
				if (equipIds[slot][i] == equipId) {
					index = i;
				}
			}

			equipIds[slot] = TextUtil.removeAt(equipIds[slot], index);
			equips[slot] = removeEquipObjectAt(equips[slot], index);
		}
	}

	public static int countItem(int itemId) {
		// Sums the counts of every row with this id; an empty bag gives 0.
		int count = 0;

		for (int i = 0; items != null && i < items.length; i++) {
			if (items[i] != null && items[i][0] == itemId) {
				count += items[i][1];
			}
		}

		return count;
	}

	private static void addHealth(Unit role, int amount) {
		// Works on the Unit's hp field, capped at max HP (stats[16]); addHealthCapped does the
		// same on stats[3].
		role.hp += amount;

		if (role.hp > role.stats[16]) {
			role.hp = role.stats[16];
		}
	}

	private static void addMp(Unit role, int amount) {
		// Works on the Unit's mp field, capped at max MP (stats[17]); addMpCapped does the same on
		// stats[5].
		role.mp += amount;

		if (role.mp > role.stats[17]) {
			role.mp = role.stats[17];
		}
	}

	private static void addHealthCapped(Unit role, int amount) {
		role.stats[3] += amount;

		if (role.stats[3] > role.stats[16]) {
			role.stats[3] = role.stats[16];
		}
	}

	private static void addMpCapped(Unit role, int amount) {
		role.stats[5] += amount;

		if (role.stats[5] > role.stats[17]) {
			role.stats[5] = role.stats[17];
		}
	}

	public static void addPetSkill(LevelBuffer pet, int skillId) {
		// Adds the skill only once. The id and its MonsterData are appended together, so index i
		// refers to the same skill in both arrays.
		if (!TextUtil.contains(pet.skillIds, skillId)) {
			pet.skillIds = TextUtil.append(pet.skillIds, skillId);

			MonsterData skill = new MonsterData(skillId);

			pet.skills = appendSkill(pet.skills, skill);
		}
	}

	public static void addRoleSkill(Unit role, int skillId) {
		if (!TextUtil.contains(role.skillIds, skillId)) {
			role.skillIds = TextUtil.append(role.skillIds, skillId);

			MonsterData skill = new MonsterData(skillId);

			role.skills = appendSkill(role.skills, skill);
		}
	}

	public static void removePetSkill(LevelBuffer pet, int skillId) {
		if (TextUtil.contains(pet.skillIds, skillId)) {
			// skills is trimmed before skillIds, so index i still lines up between the two.
			for (int i = 0; i < pet.skillIds.length; i++) {
				if (pet.skillIds[i] == skillId) {
					pet.skills = removeSkillAt(pet.skills, i);
				}
			}

			pet.skillIds = TextUtil.removeValue(pet.skillIds, skillId);
		}
	}

	public static void removeRoleSkill(Unit role, int skillId) {
		if (TextUtil.contains(role.skillIds, skillId)) {
			for (int i = 0; i < role.skillIds.length; i++) {
				if (role.skillIds[i] == skillId) {
					role.skills = removeSkillAt(role.skills, i);
				}
			}

			role.skillIds = TextUtil.removeValue(role.skillIds, skillId);
		}
	}

	private static MonsterData[] removeSkillAt(MonsterData[] list, int index) {
		// Shifts the entries after index left inside the given array, then returns a copy one
		// shorter. Example: {A, B, C} at index 1 gives {A, C}. A null or one-entry list gives
		// null.
		if (list != null && list.length != 1) {
			for (int i = index; i < list.length - 1; i++) {
				list[i] = list[i + 1];
			}

			MonsterData[] shrunk = new MonsterData[list.length - 1];

			System.arraycopy(list, 0, shrunk, 0, list.length - 1);

			return shrunk;
		}

		return null;
	}

	private static void healPet(LevelBuffer pet, int amount) {
		// Pet HP is slot 1, capped at max HP in slot 2.
		pet.points[1] += amount;

		if (pet.points[1] > pet.points[2]) {
			pet.points[1] = pet.points[2];
		}
	}

	private static void restorePetMp(LevelBuffer pet, int amount) {
		// Pet MP is slot 18, capped at max MP in slot 19.
		pet.points[18] += amount;

		if (pet.points[18] > pet.points[19]) {
			pet.points[18] = pet.points[19];
		}
	}

	public static void useItemOnPet(LevelBuffer pet, int itemId) {
		// Picks the effect by the item's name in item.bin. A pet with no HP gets no effect, but
		// the prompt is still shown and a consumable item is still used up. A name matching no
		// branch changes nothing except that consumption.
		int count = countItem(itemId);
		int index = indexOfItem(itemId);

		if (count > 0) {
			loadItems();

			if (itemNames[index].equals("回复剂")) {
				if (pet.points[1] > 0) {
					healPet(pet, 100);
				}

				GameCanvas.instance.scene.shopMenu.setPrompt("生命增加100", (short) 10);
			} else if (itemNames[index].equals("大回复剂")) {
				if (pet.points[1] > 0) {
					healPet(pet, 300);
				}

				GameCanvas.instance.scene.shopMenu.setPrompt("生命增加300", (short) 10);
			} else if (itemNames[index].equals("魔力药水")) {
				if (pet.points[1] > 0) {
					restorePetMp(pet, 50);
				}

				GameCanvas.instance.scene.shopMenu.setPrompt("灵力增加50", (short) 10);
			} else if (itemNames[index].equals("大魔力药水")) {
				if (pet.points[1] > 0) {
					restorePetMp(pet, 100);
				}

				GameCanvas.instance.scene.shopMenu.setPrompt("灵力增加100", (short) 10);
			} else if (itemNames[index].equals("全回复剂")) {
				if (pet.points[1] > 0) {
					pet.points[1] = pet.points[2];
					pet.points[18] = pet.points[19];
				}

				GameCanvas.instance.scene.shopMenu.setPrompt("生命灵力全满", (short) 10);
			} else if (itemNames[index].equals("劣质肉")) {
				if (pet.points[1] > 0) {
					healPet(pet, 15);
				}

				GameCanvas.instance.scene.shopMenu.setPrompt("生命增加15", (short) 10);
			} else if (itemNames[index].equals("普通肉")) {
				if (pet.points[1] > 0) {
					healPet(pet, 30);
				}

				GameCanvas.instance.scene.shopMenu.setPrompt("生命增加30", (short) 10);
			} else if (itemNames[index].equals("优质肉")) {
				if (pet.points[1] > 0) {
					healPet(pet, 60);
				}

				GameCanvas.instance.scene.shopMenu.setPrompt("生命增加60", (short) 10);
			} else if (itemNames[index].equals("乐天药水")) {
				if (pet.points[1] > 0) {
					pet.points[17] += 5;

					if (pet.points[17] > 100) {
						pet.points[17] = 100;
					}
				}

				GameCanvas.instance.scene.shopMenu.setPrompt("忠诚增加5", (short) 10);
			}

			if (itemConsumable[index] == 1) {
				removeItem(itemId, 1);
			}
		}
	}

	public static void useItemOnRole(Unit[] party, int itemId) {
		// Applies the item to party[0] through its hp and mp fields, with messages through
		// scene.showMessage. The alive check reads stats[3], except for the full restore, which
		// reads the hp field. A consumable item is removed after any matched or unmatched name.
		int count = countItem(itemId);
		int index = indexOfItem(itemId);

		if (count > 0) {
			loadItems();

			if (itemNames[index].equals("乐天药水")) {
				if (party[0].stats[3] > 0) {
					party[0].stats[10] += 3;

					if (party[0].stats[10] > 100) {
						party[0].stats[10] = 100;
					}
				}
			} else if (itemNames[index].equals("回复剂")) {
				if (party[0].stats[3] > 0) {
					addHealth(party[0], 100);
				}

				GameCanvas.instance.scene.showMessage("生命增加100", (short) 10);
			} else if (itemNames[index].equals("大回复剂")) {
				if (party[0].stats[3] > 0) {
					addHealth(party[0], 300);
				}

				GameCanvas.instance.scene.showMessage("生命增加300", (short) 10);
			} else if (itemNames[index].equals("魔力药水")) {
				if (party[0].stats[3] > 0) {
					addMp(party[0], 50);
				}

				GameCanvas.instance.scene.showMessage("气力增加50", (short) 10);
			} else if (itemNames[index].equals("大魔力药水")) {
				if (party[0].stats[3] > 0) {
					addMp(party[0], 100);
				}

				GameCanvas.instance.scene.showMessage("气力增加100", (short) 10);
			} else if (itemNames[index].equals("全回复剂")) {
				if (party[0].hp > 0) {
					party[0].hp = party[0].stats[16];
					party[0].mp = party[0].stats[17];
				}

				GameCanvas.instance.scene.showMessage("生命气力全满", (short) 10);
			} else if (itemNames[index].equals("劣质肉")) {
				if (party[0].stats[3] > 0) {
					addHealth(party[0], 15);
				}

				GameCanvas.instance.scene.showMessage("生命增加15", (short) 10);
			} else if (itemNames[index].equals("普通肉")) {
				if (party[0].stats[3] > 0) {
					addHealth(party[0], 30);
				}

				GameCanvas.instance.scene.showMessage("生命增加30", (short) 10);
			} else if (itemNames[index].equals("优质肉")) {
				if (party[0].stats[3] > 0) {
					addHealth(party[0], 60);
				}

				GameCanvas.instance.scene.showMessage("生命增加60", (short) 10);
			} else if (itemNames[index].equals("万能可乐")
					&& GameCanvas.instance.scene.gameMenu != null) {
				Battle.resetEffects(party[0]);
			}

			if (itemConsumable[index] == 1) {
				removeItem(itemId, 1);
			}
		}
	}

	/**
	 * 队伍中使用道具
	 */
	public static void useItemOnParty(Unit[] party, int itemId) {
		// keepItem protects a return item from being used up when the scene forbids returning.
		boolean keepItem = false;
		int count = countItem(itemId);
		int index = indexOfItem(itemId);

		if (count > 0) {
			loadItems();

			// This version works on stats[3] and stats[5] and reports through shopMenu prompts.
			if (itemNames[index].equals("乐天药水")) {
				if (party[0].stats[3] > 0) {
					party[0].stats[10] += 3;

					if (party[0].stats[10] > 100) {
						party[0].stats[10] = 100;
					}
				}

				GameCanvas.instance.scene.shopMenu.setPrompt("魅力增加3", (short) 10);
			} else if (itemNames[index].equals("回复剂")) {
				if (party[0].stats[3] > 0) {
					addHealthCapped(party[0], 100);
				}

				GameCanvas.instance.scene.shopMenu.setPrompt("生命增加100", (short) 10);
			} else if (itemNames[index].equals("大回复剂")) {
				if (party[0].stats[3] > 0) {
					addHealthCapped(party[0], 300);
				}

				GameCanvas.instance.scene.shopMenu.setPrompt("生命增加300", (short) 10);
			} else if (itemNames[index].equals("魔力药水")) {
				if (party[0].stats[3] > 0) {
					addMpCapped(party[0], 50);
				}

				GameCanvas.instance.scene.shopMenu.setPrompt("气力增加50", (short) 10);
			} else if (itemNames[index].equals("大魔力药水")) {
				if (party[0].stats[3] > 0) {
					addMpCapped(party[0], 100);
				}

				GameCanvas.instance.scene.shopMenu.setPrompt("气力增加100", (short) 10);
			} else if (itemNames[index].equals("全回复剂")) {
				if (party[0].stats[3] > 0) {
					party[0].stats[3] = party[0].stats[16];
					party[0].stats[5] = party[0].stats[17];
				}

				GameCanvas.instance.scene.shopMenu.setPrompt("生命气力全满", (short) 10);
			} else if (itemNames[index].equals("主城羽毛")) {
				// Each named return item loads a fixed map id with a fixed spawn row, and only
				// when the current scene has a return point.
				if (returnPoint != null) {
					GameScene.spawnRow = 1;
					GameCanvas.instance.scene.loadMap(14);
					PetKeyHandler.releaseResources();
					GameCanvas.instance.scene.npcManager.setMode(0);
				} else {
					keepItem = true;
					GameCanvas.instance.scene.shopMenu.setPrompt("当前场景不能使用回城", (short) 10);
				}
			} else if (itemNames[index].equals("银耳村羽毛")) { // 回银耳村
				if (returnPoint != null) {
					GameScene.spawnRow = 2;
					GameCanvas.instance.scene.loadMap(38);
					PetKeyHandler.releaseResources();
					GameCanvas.instance.scene.npcManager.setMode(0);
				} else {
					keepItem = true;
					GameCanvas.instance.scene.shopMenu.setPrompt("当前场景不能使用回城", (short) 10);
				}
			} else if (itemNames[index].equals("奇利村羽毛")) { // 回奇利村
				if (returnPoint != null) {
					GameScene.spawnRow = 1;
					GameCanvas.instance.scene.loadMap(61);
					PetKeyHandler.releaseResources();
					GameCanvas.instance.scene.npcManager.setMode(0);
				} else {
					keepItem = true;
					GameCanvas.instance.scene.shopMenu.setPrompt("当前场景不能使用回城", (short) 10);
				}
			} else if (itemNames[index].equals("约克镇羽毛")) { // 回约克镇
				if (returnPoint != null) {
					GameScene.spawnRow = 3;
					GameCanvas.instance.scene.loadMap(81);
					PetKeyHandler.releaseResources();
					GameCanvas.instance.scene.npcManager.setMode(0);
				} else {
					keepItem = true;
					GameCanvas.instance.scene.shopMenu.setPrompt("当前场景不能使用回城", (short) 10);
				}
			} else if (itemNames[index].equals("劣质肉")) {
				if (party[0].stats[3] > 0) {
					addHealthCapped(party[0], 15);
				}

				GameCanvas.instance.scene.shopMenu.setPrompt("生命增加15", (short) 10);
			} else if (itemNames[index].equals("普通肉")) {
				if (party[0].stats[3] > 0) {
					addHealthCapped(party[0], 30);
				}

				GameCanvas.instance.scene.shopMenu.setPrompt("生命增加30", (short) 10);
			} else if (itemNames[index].equals("优质肉")) {
				if (party[0].stats[3] > 0) {
					addHealthCapped(party[0], 60);
				}

				GameCanvas.instance.scene.shopMenu.setPrompt("生命增加60", (short) 10);
			} else if (itemNames[index].equals("回程卷轴") && returnPoint != null) {
				GameScene.spawnRow = returnPoint[1];
				GameCanvas.instance.scene.loadMap(returnPoint[0]);
				PetKeyHandler.releaseResources();
				GameCanvas.instance.scene.npcManager.setMode(0);
			}

			if (itemConsumable[index] == 1 && !keepItem) {
				removeItem(itemId, 1);
			}

			FusionScreen.resetItemLists();
		}
	}

	public static void addEquipToBag(int equipId, int amount) {
		// The capacity check counts every piece in all eight slots together. The piece goes into
		// the slot given by equip.bin column 2 minus 1; for example, "3" files it in slot 2.
		short total = 0;

		if (equipIds != null) {
			for (int i = 0; i < equipIds.length; i++) {
				if (equipIds[i] != null) {
					total += equipIds[i].length;
				}
			}
		}

		if (total < bagCapacity) { // 背包是否装满
			if (equipTable == null) {
				String text = TextUtil.readText("/bin/equip.bin");
				equipTable = TextUtil.parseTable(text, "equip", "equipend", null, "\t");
			}

			if (equipIds == null) {
				equipIds = new short[8][];
			}

			// The same index into equipTable gives the slot for both equipIds and equips, so the
			// two arrays stay parallel.
			int index = indexOfEquip(equipId);

			equipIds[TextUtil.toInt(equipTable[index][2]) - 1] = TextUtil.append(
					equipIds[TextUtil.toInt(equipTable[index][2]) - 1], (short) equipId);

			if (equips == null) {
				equips = new Equipment[8][];
			}

			Equipment equip = new Equipment(equipId);
			equips[TextUtil.toInt(equipTable[index][2]) - 1] = appendEquipObject(
					equips[TextUtil.toInt(equipTable[index][2]) - 1], equip);
			return;
		}

		GameCanvas.instance.scene.showMessage("背包己满", (short) 10);
	}

	public static boolean hasEventOnce(int eventId) {
		if (TextUtil.contains(finishedEvents, eventId)) {
			return true;
		}

		return false;
	}

	public static void restoreHealth() {
		// Unless powerUpPurchased is set, money is halved with integer division (155 becomes 77).
		// Then every role with stats returns to full HP and MP.
		if (!SmsPurchaseScreen.powerUpPurchased) {
			money /= 2;
		}

		for (int i = 0; roles != null && i < roles.length; i++) {
			if (roles[i].stats != null) {
				roles[i].stats[3] = roles[i].stats[16];
				roles[i].stats[5] = roles[i].stats[17];
			}
		}
	}

	public static void removePetRecord(int uid) {
		// Removes the first record with this uid by shifting later records left and dropping the
		// last cell. When the record is last, the shift changes nothing and the drop removes it.
		// An empty result becomes null.
		for (int i = 0; petSaves != null && i < petSaves.length; i++) {
			if (petSaves[i].uid == uid) {
				LevelData target = petSaves[i];

				boolean shifting = false;

				for (int j = 0; petSaves != null && j < petSaves.length; j++) {
					if (shifting) {
						if (j < petSaves.length - 1) {
							petSaves[j] = petSaves[j + 1];
						} else {
							petSaves[j] = null;
						}
					} else if (petSaves[j] == target && j < petSaves.length - 1) {
						petSaves[j] = petSaves[j + 1];
						shifting = true;
					}
				}

				LevelData[] shrunk = new LevelData[petSaves.length - 1];

				System.arraycopy(petSaves, 0, shrunk, 0, petSaves.length - 1);
				petSaves = shrunk;

				if (shrunk.length == 0) {
					petSaves = null;
				}

				return;
			}
		}
	}

	public static void removePet(int uid, int reserved) {
		// Removes the first pet with this uid from pets, its entries from petTypes and petUids,
		// and its save record, all with the same shift-and-drop steps. petUids and petSaves must
		// not be null here.
		for (int i = 0; pets != null && i < pets.length; i++) {
			if (pets[i].uid == uid) {
				LevelBuffer target = pets[i];

				boolean keepRecord = false;
				boolean shifting = false;

				for (int j = 0; pets != null && j < pets.length; j++) {
					if (shifting) {
						if (j < pets.length - 1) {
							pets[j] = pets[j + 1];
						} else {
							pets[j] = null;
						}
					} else if (pets[j] == target && j < pets.length - 1) {
						pets[j] = pets[j + 1];
						shifting = true;
					}
				}

				LevelBuffer[] shrunk = new LevelBuffer[pets.length - 1];

				System.arraycopy(pets, 0, shrunk, 0, pets.length - 1);
				pets = shrunk;

				if (shrunk.length == 0) {
					pets = null;
				}

				for (int j = 0; j < petUids.length; j++) {
					if (petUids[j] == target.uid) {
						petTypes = TextUtil.removeAt(petTypes, j);
						petUids = TextUtil.removeAt(petUids, j);
						break;
					}
				}

				// keepRecord is false, so the save record is always removed along with the pet.
				if (!keepRecord) {
					boolean recordShifting = false;

					for (int j = 0; j < petSaves.length; j++) {
						if (recordShifting) {
							if (j < petSaves.length - 1) {
								petSaves[j] = petSaves[j + 1];
							} else {
								petSaves[j] = null;
							}
						} else if (petSaves[j].uid == target.uid
								&& j < petSaves.length - 1) {
							petSaves[j] = petSaves[j + 1];
							recordShifting = true;
						}
					}

					LevelData[] shrunkSaves = new LevelData[petSaves.length - 1];

					System.arraycopy(petSaves, 0, shrunkSaves, 0, petSaves.length - 1);
					petSaves = shrunkSaves;

					if (shrunkSaves.length == 0) {
						petSaves = null;
					}
				}

				// A pet that was in the party lowers partyPetCount, which never goes below 0.
				if (target.inParty && --partyPetCount < 0) {
					partyPetCount = 0;
				}

				return;
			}
		}
	}

	/**
	 * 参加战斗
	 *
	 * @param party 出征队员（主角+宠物）
	 */
	public static void setActiveParty(Unit[] party) {
		// Only during a battle with at least one pet, a pet is marked inParty exactly when its uid
		// is among party[1..]. In every case roles is cut down to party[0].
		if (GameCanvas.instance.scene.gameMenu != null && party.length > 1) {
			partyPetCount = 0;

			short[] uids = null;

			for (int i = 1; i < party.length; i++) {
				if (party[i] != null) {
					uids = TextUtil.append(uids, party[i].petUid);
				}
			}

			for (int i = 0; i < pets.length; i++) {
				if (TextUtil.contains(uids, pets[i].uid)) {
					pets[i].inParty = true;
					partyPetCount++;
				} else {
					pets[i].inParty = false;
				}
			}
		}

		// Only party[0] is kept, by reference, whatever else the party held.
		Unit[] leader = new Unit[1];

		System.arraycopy(party, 0, leader, 0, 1);
		roles = leader;
	}

	public static void removeRoleFromParty(int roleId) {
		// Removes the first role with this id. If it was the leader, the next role becomes
		// roles[0] and its trail is reset. The removed unit faces direction 0 and gets the map's
		// width and height as bounds, and its id leaves roleIds.
		for (int i = 0; i < roles.length; i++) {
			if (roles[i].id == roleId) {
				Unit target = roles[i];

				boolean shifting = false;

				for (int j = 0; roles != null && j < roles.length; j++) {
					if (shifting) {
						if (j < roles.length - 1) {
							roles[j] = roles[j + 1];
						} else {
							roles[j] = null;
						}
					} else if (roles[j] == target && j < roles.length - 1) {
						roles[j] = roles[j + 1];
						shifting = true;
					}
				}

				Unit[] shrunk = new Unit[roles.length - 1];

				System.arraycopy(roles, 0, shrunk, 0, roles.length - 1);

				roles = shrunk;

				shrunk[0].resetTrail();

				target.setDirection(0);
				target.boundWidth = GameScene.mapWidth;
				target.boundHeight = GameScene.mapHeight;

				for (int j = 0; j < roleIds.length; j++) {
					if (roleIds[j] == target.id) {
						roleIds = TextUtil.removeAt(roleIds, j);
						break;
					}
				}

				System.gc();

				return;
			}
		}
	}

	public static boolean isEquipped(int equipId) {
		// Searches the eight bag slots, not the equipment held by roles.
		for (int i = 0; equipIds != null && i < equipIds.length; i++) {
			for (int j = 0; equipIds[i] != null && j < equipIds[i].length; j++) {
				if (equipIds[i][j] == equipId) {
					return true;
				}
			}
		}

		return false;
	}

	public static boolean hasRoleSkill(Unit role, int skillId) {
		// Compares the ids of the skill objects, not the skillIds array.
		for (int i = 0; role.skills != null && i < role.skills.length; i++) {
			if (role.skills[i].id == skillId) {
				return true;
			}
		}

		return false;
	}

	public static boolean hasPet(int petType) {
		for (int i = 0; pets != null && i < pets.length; i++) {
			if (pets[i].petType == petType) {
				return true;
			}
		}

		return false;
	}

	public static Equipment[] removeEquipObjectAt(Equipment[] list, int index) {
		// Same shift-and-shrink as removeSkillAt: the input array is changed in place, and a null
		// or one-entry list gives null.
		if (list != null && list.length != 1) {
			for (int i = index; i < list.length - 1; i++) {
				list[i] = list[i + 1];
			}

			Equipment[] shrunk = new Equipment[list.length - 1];

			System.arraycopy(list, 0, shrunk, 0, list.length - 1);

			return shrunk;
		}

		return null;
	}

	private static MonsterData[] appendSkill(MonsterData[] list, MonsterData skill) {
		// Returns a new array one longer with skill last; a null list gives a one-entry array.
		if (list == null) {
			MonsterData[] created = new MonsterData[1];

			created[0] = skill;

			return created;
		}

		MonsterData[] grown = new MonsterData[list.length + 1];

		System.arraycopy(list, 0, grown, 0, list.length);

		grown[grown.length - 1] = skill;

		return grown;
	}

	public static Equipment[] appendEquipObject(Equipment[] list, Equipment equip) {
		// Same growth rule as appendSkill, for equipment.
		if (list == null) {
			Equipment[] created = new Equipment[1];

			created[0] = equip;

			return created;
		}

		Equipment[] grown = new Equipment[list.length + 1];

		System.arraycopy(list, 0, grown, 0, list.length);

		grown[grown.length - 1] = equip;

		return grown;
	}

	public static byte findAttr(byte[][] table, int key, int unused) {
		// Returns column 2 of the first row whose column 0 equals key and whose column 1 is 8, or
		// 0 when no row matches.
		for (int i = 0; table != null && i < table.length; i++) {
			if (table[i][0] == key && table[i][1] == 8) {
				return table[i][2];
			}
		}

		return 0;
	}

	public static int indexOfSkill(int skillId) {
		// Loads the skill tables on first use and returns -1 when the id is absent.
		if (MonsterData.ids == null) {
			MonsterData.loadTables();
		}

		int index = -1;

		for (int i = 0; i < MonsterData.ids.length; i++) {
			if (MonsterData.ids[i] == skillId) {
				index = i;
				break;
			}
		}

		return index;
	}

	public static int indexOfItem(int itemId) {
		// Loads the item arrays on first use and returns -1 when the id is absent. The use methods
		// index with the result directly.
		if (itemIds == null) {
			loadItems();
		}

		int index = -1;

		for (int i = 0; i < itemIds.length; i++) {
			if (itemIds[i] == itemId) {
				index = i;
				break;
			}
		}

		return index;
	}

	public static int indexOfEquip(int equipId) {
		// Loads the equipment tables on first use and returns -1 when the id is absent.
		if (Equipment.codes == null) {
			Equipment.loadTables();
		}

		int index = -1;

		for (int i = 0; i < Equipment.codes.length; i++) {
			if (Equipment.codes[i] == equipId) {
				index = i;
				break;
			}
		}

		return index;
	}

	public static int indexOfTask(int taskId) {
		// Loads the tasks on first use and returns -1 when the id is absent.
		if (taskNames == null) {
			loadTasks();
		}

		int index = -1;

		for (int i = 0; i < taskIds.length; i++) {
			if (taskIds[i] == taskId) {
				index = i;
				break;
			}
		}

		return index;
	}

	public static int indexOfRole(int roleId) {
		// roleIdTable must already be filled by loadSceneAndRoleTables. Returns -1 when the id is
		// absent.
		int index = -1;

		for (int i = 0; i < roleIdTable.length; i++) {
			if (roleIdTable[i] == roleId) {
				index = i;
				break;
			}
		}

		return index;
	}

	public static boolean addActiveTask(short taskId) {
		// Adds the task once and returns true in every case.
		if (!TextUtil.contains(activeTasks, taskId)) {
			activeTasks = TextUtil.append(activeTasks, taskId);
		}

		return true;
	}

	public static boolean finishTask(short taskId) {
		// Moves the task from activeTasks to finishedTasks without duplicates. A task that is not
		// active only prints a line, and the method returns true either way.
		int index = -1;

		for (int i = 0; activeTasks != null && i < activeTasks.length; i++) {
			if (activeTasks[i] == taskId) {
				index = i;
				break;
			}
		}

		if (index >= 0) {
			if (!TextUtil.contains(finishedTasks, taskId)) {
				finishedTasks = TextUtil.append(finishedTasks, taskId);
			}

			activeTasks = TextUtil.removeAt(activeTasks, index);
		} else {
			System.out.println("移除任务在任务列表中不存在!");
		}

		return true;
	}
}
