package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Global game state kept in static fields. The constructor allocates the arrays and bags, and
 * every other method assumes that has happened.
 */
public 	 final class GameState {
	
	public static short 	attack = 0;		
	public static short 	defense = 0;	
	public static short 	maxLife = 0;	
	public static short 	life = 0;
	public static short 	speed = 0;		
	public static int 		gold = 0;				
	public static boolean 	hasMap = false;	  
	public static byte 		progress = 0;
	public static byte 		level = 0;		
	public static byte 		forgeLevel = 0;		
	public static byte 		bagLevel = 0;		
	public static byte 		equipSlotLevel = 0;	
	public static byte 		captureLevel = 0;		
	public static byte 		monsterBagLevel = 0;	

	public static byte[] 	equippedIndex;	
	public static byte 		equippedCount;	
	/**
	 * Bags: 0, 3 and 4 hold shop items by kind, 1 holds materials, 2 holds monsters packed as foe
	 * index in the low byte and skill uses in the high byte.
	 */
	public static Vector[] 	bags = new Vector[5];	
	// each slot: [0] foe index, [1] skill uses
	public static byte[][]	equipSlots;	
	public static byte[][] 	collection; 
	public static boolean 	collectionComplete = false; 

	public static byte[] 	usableIndex; 	
	public static byte 		usableCount; 	
	public static boolean 	craftedMonster; 	
	
	public static short 	equippedSpeed; 	
	public static short 	maxAttackBonus; 
	public static short 	maxDefenseBonus;

	/**
	 * Arrays must exist before reset() runs, because reset() clears them in place.
	 */
	public GameState(int equipSlotCount) {
		try {
			bags[0] = new Vector();
			bags[1] = new Vector();
			bags[2] = new Vector();
			bags[3] = new Vector();
			bags[4] = new Vector();

			equipSlots = new byte[equipSlotCount][2];
			for (int i = 0; i < equipSlotCount; i++) {
				equipSlots[i][0] = -1;
				equipSlots[i][1] = -1;
			}

			usableIndex = new byte[equipSlotCount];
			equippedIndex = new byte[equipSlotCount];

			// One row per monster, sized from the last entries of the collection count tables.
			collection = new byte[GameData.groupOffsets[4] + GameData.groupSizes[4]][2];
			for (int i = 0; i < collection.length; i++) {
				collection[i][0] = -1;
				collection[i][1] = -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		reset();
	}

	public static void enterBoss() {
		reset();
		// The boss run uses the second-to-last foe with fixed attack and skips normal
		// progression.
		int foeIndex = GameData.foes.length - 2;
		equipSlotLevel = 1;
		equipSlots[0][0] = (byte)foeIndex;
		equipSlots[0][1] = GameData.foes[foeIndex].skill;
		attack = 99;
		refreshState();
	}

	public static void reset() {
		attack = GameData.startAttack;
		defense = GameData.startDefense;
		maxLife = GameData.startMaxLife;
		life = maxLife;
		speed = GameData.startSpeed;
		progress = 0;
		level = 0;
		forgeLevel = 0;
		bagLevel = 0;
		equipSlotLevel = 0;
		captureLevel = 0;
		monsterBagLevel = 0;
		collectionComplete = false;

		for (byte slot = 0; slot < 5; slot++) {
			bags[slot].removeAllElements();
		}
		for (int index = 0; index < equipSlots.length; index++) {
			equipSlots[index][0] = -1;
			equipSlots[index][1] = -1;
		}
		for (int index = 0; index < collection.length; index++) {
			collection[index][0] = -1;
			collection[index][1] = -1;
		}

		// Collection entry 0 always starts as collected, matching the starting item in bag 0.
		collection[0][0] = 1;
		collection[0][1] = 1;
		bags[0].addElement(new Integer(0));
		bags[4].addElement(new Integer(7));
		bags[4].addElement(new Integer(11));
		bags[4].addElement(new Integer(15));
		bags[4].addElement(new Integer(19));
		gold = GameData.startGold;
	}

	/**
	 * The monster bag (2) is left out here; it has its own limit in unequipItem.
	 */
	public static boolean hasBagSpace() {
		if (bags[0].size() + bags[1].size() + bags[3].size() + bags[4].size()
				< GameData.bagUpgrades[bagLevel].limit) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Buys an item and deducts its price. Returns false when the bags are full or gold is short.
	 */
	public static boolean buyItem(int type, int itemIndex) {
		if (hasBagSpace()) {
			switch (type) {
			case 0:
				if (gold >= GameData.items[itemIndex].price) {
					switch (GameData.items[itemIndex].kind) {
					case 0:
						bags[0].addElement(new Integer(itemIndex));
						break;
					case 1:
					case 2:
					case 3:
					case 4:
						bags[4].addElement(new Integer(itemIndex));
						break;
					case 5:
					case 6:
						bags[3].addElement(new Integer(itemIndex));
						break;
					}

					gold -= GameData.items[itemIndex].price;
					return true;
				}
				break;
			case 1:
				if (gold >= GameData.materials[itemIndex].price) {
					bags[1].addElement(new Integer(itemIndex));
					gold -= GameData.materials[itemIndex].price;
					return true;
				}
				break;
			}
		}

		return false;
	}

	/**
	 * Sells the entry at a bag position. The position is kept separately because itemIndex is
	 * overwritten with the stored value.
	 */
	public static boolean sellItem(int type, int itemIndex) {
		int position = itemIndex;
		if (type == 2) {
			// Monster entries are packed, so only the low byte is the foe index.
			itemIndex = ((Integer)bags[type].elementAt(itemIndex)).intValue() & 0xFF;
		} else {
			itemIndex = ((Integer)bags[type].elementAt(position)).intValue();
		}

		switch (type) {
		case 0:
		case 3:
		case 4:
			if (GameData.items[itemIndex].sellPrice > 0) {
				gold += GameData.items[itemIndex].sellPrice;
				bags[type].removeElementAt(position);
				return true;
			}
			break;
		case 1:
			if (GameData.materials[itemIndex].sellPrice > 0) {
				gold += GameData.materials[itemIndex].sellPrice;
				bags[type].removeElementAt(position);
				return true;
			}
			break;
		case 2:
			if (GameData.foes[itemIndex].sellPrice > 0) {
				gold += GameData.foes[itemIndex].sellPrice;
				bags[type].removeElementAt(position);
				return true;
			}
			break;
		}

		return false;
	}

	/**
	 * Appends the stat label to UiUtil.textBuffer, then adds the bonus. Returns true only while the
	 * stat stays below its cap; at or over the cap it is clamped and false is returned.
	 */
	public static boolean applyItemStat(int itemIndex) {
		switch (GameData.items[itemIndex].kind) {
		case 1:
			UiUtil.textBuffer.append("生命:");
			maxLife += GameData.items[itemIndex].bonus;
			if (maxLife < GameData.maxLifeCap) {
				return true;
			}
			maxLife = GameData.maxLifeCap;
			break;
		case 2:
			UiUtil.textBuffer.append("攻击力:");
			attack += GameData.items[itemIndex].bonus;
			if (attack < GameData.attackCap) {
				return true;
			}
			attack = GameData.attackCap;
			break;
		case 3:
			UiUtil.textBuffer.append("防御力:");
			defense += GameData.items[itemIndex].bonus;
			if (defense < GameData.defenseCap) {
				return true;
			}
			defense = GameData.defenseCap;
			break;
		case 4:
			UiUtil.textBuffer.append("速度:");
			speed += GameData.items[itemIndex].bonus;
			if (speed < GameData.speedCap) {
				return true;
			}
			speed = GameData.speedCap;
			break;
		}
		return false;
	}

	public static void clampGold() {
		if (gold > GameData.goldCap) {
			gold = GameData.goldCap;
		}
	}

	public static boolean addToBag(int type, int itemIndex) {
		if (hasBagSpace()) {
			bags[type].addElement(new Integer(itemIndex));
			return true;
		}
		return false;
	}

	public static void removeFromBag(byte type, byte slot) {
		if (type > -1) {
			if (type < 5) {
				if (slot > -1) {
					if (slot < bags[type].size()) {
						bags[type].removeElementAt(slot);
					}
				}
			}
		}
	}

	/**
	 * Takes the first empty slot among those unlocked for the current equipSlotLevel and splits the
	 * packed bag entry into index and skill.
	 */
	public static boolean equipItem(byte slot) {
		int index = -1;
		for (int i = 0; i < GameData.equipSlotUpgrades[equipSlotLevel].limit; i++) {
			if (equipSlots[i][0] == -1) {
				index = i;
				break;
			}
		}

		if (index > -1) {
			equipSlots[index][0] = (byte)(((Integer)bags[2].elementAt(slot)).intValue() & 0xFF);
			equipSlots[index][1] = (byte)(((Integer)bags[2].elementAt(slot)).intValue() >> 8);
			bags[2].removeElementAt(slot);
			return true;
		}
		return false;
	}

	/**
	 * Only succeeds while the monster bag is below the limit for the current monsterBagLevel.
	 */
	public static boolean unequipItem(int slot) {
		if (bags[2].size() < GameData.monsterBagUpgrades[monsterBagLevel].limit) {
			// pack foe index (low byte) and skill uses (high byte) back into one bag entry
			bags[2].addElement(new Integer((equipSlots[slot][0] & 0xFF) | (equipSlots[slot][1] & 0xFF) << 8));
			equipSlots[slot][0] = -1;
			equipSlots[slot][1] = -1;
			return true;
		}
		return false;
	}

	/**
	 * Returns true only when this monster is newly recorded. Once every monster is recorded, a
	 * "sword" record store is created as a persistent marker.
	 */
	public static boolean recordCollection(int slot) {
		int itemIndex = ((Integer)bags[2].elementAt(slot)).intValue() & 0xFF;
		boolean recorded = false;
		if (!collectionComplete && collection[itemIndex][0] == -1) {
			collection[itemIndex][0] = 1;
			recorded = true;
		}

		int count = 0;
		for (int i = 0; i < collection.length; i++) {
			if (collection[i][0] == 1) {
				count++;
			}
		}

		if (count == collection.length) {
			collectionComplete = true;
			RecordStore store = null;
			try {
				if ((store = RecordStore.openRecordStore("sword", true)) != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}

		return recorded;
	}

	/**
	 * Write order must match loadState field for field, or every later value is misread.
	 */
	public static void saveState(DataOutputStream out) {
		try {
			out.writeByte(level);
			out.writeInt(gold);
			out.writeShort(attack);
			out.writeShort(defense);
			out.writeShort(maxLife);
			out.writeShort(life);
			out.writeShort(speed);
			out.writeByte(forgeLevel);
			out.writeByte(bagLevel);
			out.writeByte(equipSlotLevel);
			out.writeByte(captureLevel);
			out.writeByte(monsterBagLevel);

			for (int slot = 0; slot < 5; slot++) {
				int count = bags[slot].size();
				out.writeInt(count);
				for (int index = 0; index < count; index++) {
					out.writeInt(((Integer)bags[slot].elementAt(index)).intValue());
				}
			}

			// Always writes the maximum slot count from the last equipSlotUpgrades entry, not the current
			// equipSlotLevel's count, so saves keep a fixed length.
			for (int index = 0; index < GameData.equipSlotUpgrades[GameData.equipSlotUpgrades.length - 1].limit; index++) {
				out.writeByte(equipSlots[index][0]);
				out.writeByte(equipSlots[index][1]);
			}

			for (int index = 0; index < collection.length; index++) {
				out.writeByte(collection[index][0]);
				out.writeByte(collection[index][1]);
			}

			out.writeBoolean(collectionComplete);
			out.writeByte(progress);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A read error leaves the fields read so far in place. refreshState still runs to rebuild the
	 * derived values.
	 */
	public static void loadState(DataInputStream in) {
		try {
			level = in.readByte();
			gold = in.readInt();
			attack = in.readShort();
			defense = in.readShort();
			maxLife = in.readShort();
			life = in.readShort();
			speed = in.readShort();
			forgeLevel = in.readByte();
			bagLevel = in.readByte();
			equipSlotLevel = in.readByte();
			captureLevel = in.readByte();
			monsterBagLevel = in.readByte();

			for (int slot = 0; slot < 5; slot++) {
				bags[slot].removeAllElements();
				int count = in.readInt();
				for (int index = 0; index < count; index++) {
					bags[slot].addElement(new Integer(in.readInt()));
				}
			}

			for (int index = 0; index < GameData.equipSlotUpgrades[GameData.equipSlotUpgrades.length - 1].limit; index++) {
				equipSlots[index][0] = in.readByte();
				equipSlots[index][1] = in.readByte();
			}

			for (int index = 0; index < collection.length; index++) {
				collection[index][0] = in.readByte();
				collection[index][1] = in.readByte();
			}

			collectionComplete = in.readBoolean();
			progress = in.readByte();
		} catch (Exception e) {
			e.printStackTrace();
		}

		refreshState();
	}

	/**
	 * Both inputs leave their bags before the roll, so they are consumed even when -1 (no result)
	 * is returned.
	 */
	public static byte combineItems(byte sourceType, byte sourceSlot, byte targetType, byte targetSlot) {
		int firstItem = -1;
		int secondItem = -1;

		// recipe keys: item index in the low byte, bag type in the high byte
		if (sourceSlot > -1) {
			int itemIndex = ((Integer)bags[sourceType].elementAt(sourceSlot)).intValue() & 0xFF;
			bags[sourceType].removeElementAt(sourceSlot);
			// A later pick from the same bag has moved up one place.
			if (targetType == sourceType && targetSlot > sourceSlot) targetSlot--;
			// Bags 3 and 4 map to type 0 so all shop items share one key space. Example: item 5
			// from bag 4 gives key 5, and material 3 from bag 1 gives 3 | 1 << 8 = 259.
			if (sourceType == 3 || sourceType == 4) {
				sourceType = 0;
			}
			firstItem = itemIndex | sourceType << 8;
		}
		if (targetSlot > -1) {
			int itemIndex = ((Integer)bags[targetType].elementAt(targetSlot)).intValue() & 0xFF;
			bags[targetType].removeElementAt(targetSlot);
			if (targetType == 3 || targetType == 4) {
				targetType = 0;
			}
			secondItem = itemIndex | targetType << 8;
		}

		int chance = UiUtil.randomBelow(100);
		if (chance < GameData.forgeUpgrades[forgeLevel].limit) {
			craftedMonster = true;
			// Rare recipes are checked first, and craftedMonster stays true only when one matches.
			// Each recipe matches its two inputs in either order.
			for (int recipe = 0; recipe < GameData.rareRecipes.length; recipe++) {
				if ((firstItem == GameData.rareRecipes[recipe][1] && secondItem == GameData.rareRecipes[recipe][2])
						|| (firstItem == GameData.rareRecipes[recipe][2] && secondItem == GameData.rareRecipes[recipe][1])) {
					return (byte)GameData.rareRecipes[recipe][0];
				}
			}
			craftedMonster = false;
			for (int recipe = 0; recipe < GameData.recipes.length; recipe++) {
				if ((firstItem == GameData.recipes[recipe][1] && secondItem == GameData.recipes[recipe][2])
						|| (firstItem == GameData.recipes[recipe][2] && secondItem == GameData.recipes[recipe][1])) {
					return (byte)GameData.recipes[recipe][0];
				}
			}
		}
		return -1;
	}

	/**
	 * Recomputes derived values from the bags and equip slots. Call it after any change to them.
	 */
	public static void refreshState() {
		int itemIndex = 0;
		hasMap = false;
		equippedSpeed = 0;
		maxAttackBonus = 0;
		maxDefenseBonus = 0;

		for (byte slot = 0; slot < bags[3].size(); slot++) {
			itemIndex = ((Integer)bags[3].elementAt(slot)).intValue();
			if (GameData.items[itemIndex].kind == 6) {
				hasMap = true;
				break;
			}
		}

		equippedCount = usableCount = 0;
		for (byte equip = 0; equip < GameData.equipSlotUpgrades[equipSlotLevel].limit; equip++) {
			if (equipSlots[equip][0] > -1) {
				// Attack and defense bonuses take the best single monster, while speed is summed
				// over all equipped monsters.
				if (maxAttackBonus < GameData.foes[equipSlots[equip][0]].attack) {
					maxAttackBonus = GameData.foes[equipSlots[equip][0]].attack;
				}
				if (maxDefenseBonus < GameData.foes[equipSlots[equip][0]].defense) {
					maxDefenseBonus = GameData.foes[equipSlots[equip][0]].defense;
				}
				equippedSpeed += GameData.foes[equipSlots[equip][0]].speed;
				equippedIndex[equippedCount] = equip;
				equippedCount++;
			}
			// A slot counts as usable only when its skill uses are set and its monster has a
			// skill.
			if (equipSlots[equip][1] > -1) {
				if (GameData.foes[equipSlots[equip][0]].skill > -1) {
					usableIndex[usableCount] = equip;
					usableCount++;
				}
			}
		}

		clampGold();
		if (life > maxLife) {
			life = maxLife;
		}

		// Progress advances at most one step per call. The level / 3 tests match levels 15-17 and
		// 18-20.
		switch (progress) {
		case 0:
			if (bagLevel >= 1) {
				progress = 1;
			}
			break;
		case 1:
			if (bagLevel >= 2) {
				progress = 2;
			}
			break;
		case 2:
			if (forgeLevel >= 1) {
				progress = 3;
			}
			break;
		case 3:
			if (forgeLevel >= 2) {
				progress = 4;
			}
			break;
		case 4:
			if (equipSlotLevel >= 1 && level / 3 == 5) {
				progress = 5;
			}
			break;
		case 5:
			if (equipSlotLevel >= 2 && level / 3 == 6) {
				progress = 6;
			}
			break;
		case 6:
			if (collectionComplete) {
				progress = 7;
			}
			break;
		}
	}
}
