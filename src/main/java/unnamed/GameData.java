package unnamed;

/**
 * The static tables of the game: monsters (foes), shop items, materials, skills, upgrade tiers,
 * catalogue groups, zone bosses, maze floors, dialogs, messages, texts, start values and caps.
 */
public final class GameData {

	/** A monster: fought in battle, captured into bag 2, equipped and recorded in the catalogue. */
	public static final class Foe {
		public String name;
		public String descriptionText;
		/** Picture /foe<fileId>.png. */
		public byte fileId;
		/** Index into skillDefs, or -1. */
		public byte skill;
		/** Skill uses when full. */
		public byte skillUses;
		public byte level;
		public short maxHp;
		/** Also the attack bonus when equipped. */
		public short attack;
		/** Also the defense bonus when equipped. */
		public short defense;
		/** Also the speed (power) bonus when equipped. */
		public short speed;
		public short gold;
		public short sellPrice;

		Foe(String name, String descriptionText, int skill, int skillUses, int level, int maxHp, int attack, int defense, int speed, int gold, int sellPrice) {
			this.name = name;
			this.descriptionText = descriptionText;
			this.skill = (byte) skill;
			this.skillUses = (byte) skillUses;
			this.level = (byte) level;
			this.maxHp = (short) maxHp;
			this.attack = (short) attack;
			this.defense = (short) defense;
			this.speed = (short) speed;
			this.gold = (short) gold;
			this.sellPrice = (short) sellPrice;
		}
	}

	/**
	 * A shop item. kind 0 heals (bag 0), 1..4 raise life, attack, defense, speed (bag 4), 5
	 * leaves the maze and 6 is the map (bag 3).
	 */
	public static final class Item {
		public String name;
		public String description;
		public byte kind;
		public short price;
		public short sellPrice;
		public short bonus;
		public short restoreAmount;
		public String upgradeText;
		public short value;

		Item(String name, String description, int kind, int price, int sellPrice, int bonus, int restoreAmount) {
			this.name = name;
			this.description = description;
			this.kind = (byte) kind;
			this.price = (short) price;
			this.sellPrice = (short) sellPrice;
			this.bonus = (short) bonus;
			this.restoreAmount = (short) restoreAmount;
			this.upgradeText = bonus > 0 ? bonus + "点" : "";
			this.value = (short) sellPrice;
		}
	}

	/** A material (bag 1). */
	public static final class Material {
		public String name;
		public String description;
		public short price;
		public short sellPrice;
		public short value;

		Material(String name, String description, int price, int sellPrice) {
			this.name = name;
			this.description = description;
			this.price = (short) price;
			this.sellPrice = (short) sellPrice;
			this.value = (short) sellPrice;
		}
	}

	/**
	 * A skill. frames index /skill0.png .. /skill9.png; damaging 0 heals, 1 hits one foe, 2 hits
	 * all foes.
	 */
	public static final class Skill {
		public String name;
		public String descriptionText;
		public byte[] frames;
		public short power;
		public short spread;
		public byte damaging;
		public short costPerLevel;

		Skill(String name, String descriptionText, byte[] frames, int power, int spread, int damaging, int costPerLevel) {
			this.name = name;
			this.descriptionText = descriptionText;
			this.frames = frames;
			this.power = (short) power;
			this.spread = (short) spread;
			this.damaging = (byte) damaging;
			this.costPerLevel = (short) costPerLevel;
		}
	}

	public static final class Message {
		public String text;

		Message(String text) {
			this.text = text;
		}
	}

	/** A maze floor. kind 0..3 places the stairs; extraWalls caps the item tiles. */
	public static final class Floor {
		public byte kind;
		public byte mazeCols;
		public byte mazeRows;
		public byte extraWalls;

		Floor(int kind, int mazeCols, int mazeRows, int extraWalls) {
			this.kind = (byte) kind;
			this.mazeCols = (byte) mazeCols;
			this.mazeRows = (byte) mazeRows;
			this.extraWalls = (byte) extraWalls;
		}
	}

	// Read from the JAD by LogoScreen.
	public static String smsPrice1;
	public static String smsPrice2;

	public static final String labelOn = "2元";
	public static final String labelOff = "1元";

	public static final short startAttack = 15;
	public static final short startDefense = 6;
	public static final short startMaxLife = 150;
	public static final short startSpeed = 10;
	public static final int startGold = 500;

	public static final short maxLifeCap = 999;
	public static final short attackCap = 255;
	public static final short defenseCap = 255;
	public static final short speedCap = 255;
	public static final int goldCap = 99999;

	/**
	 * Catalogue rows 0..30 in 5 groups; 31 and 32 are the two prologue foes, outside the
	 * catalogue. Bosses: 5, 11, 23, 17, 29, 30 (encounterFoes); 28 comes only from a rare recipe.
	 */
	public static final Foe[] foes = new Foe[]{
		// group 0: beasts
		new Foe("野狗精", "山野间的野狗成了精。", 0, 3, 1, 15, 8, 2, 5, 20, 30),
		new Foe("山猪怪", "獠牙尖利，横冲直撞。", -1, 3, 1, 18, 7, 3, 4, 20, 30),
		new Foe("狐狸精", "善于迷惑人心的狐狸。", 1, 3, 2, 30, 12, 5, 8, 35, 60),
		new Foe("虎妖", "山中之王，力大无穷。", 0, 3, 3, 45, 16, 8, 10, 50, 90),
		new Foe("熊罴精", "皮糙肉厚的黑熊。", 2, 4, 4, 60, 20, 11, 9, 65, 120),
		new Foe("狼王", "统领群狼的妖王。", 2, 5, 1, 60, 12, 3, 8, 150, 200),
		// group 1: birds
		new Foe("乌鸦精", "成群结队的黑鸦。", 0, 3, 1, 14, 8, 2, 7, 20, 30),
		new Foe("夜枭", "夜里出没的猫头鹰。", -1, 3, 2, 28, 12, 5, 10, 35, 60),
		new Foe("雉鸡精", "羽毛华丽的山鸡。", 3, 3, 3, 42, 15, 7, 11, 50, 90),
		new Foe("火鸦", "口吐火焰的乌鸦。", 0, 4, 4, 58, 21, 10, 13, 65, 120),
		new Foe("青鸾", "传说中的神鸟。", 4, 4, 5, 75, 24, 14, 15, 80, 150),
		new Foe("雕王", "翼展数丈的巨雕。", 1, 5, 2, 110, 17, 6, 11, 250, 300),
		// group 2: plants
		new Foe("蘑菇怪", "雨后冒出的毒蘑菇。", 3, 3, 1, 16, 7, 2, 4, 20, 30),
		new Foe("藤妖", "会缠人的老藤。", -1, 3, 2, 32, 11, 6, 5, 35, 60),
		new Foe("花妖", "花香能让人昏睡。", 3, 3, 3, 44, 15, 8, 9, 50, 90),
		new Foe("柳树精", "河边修炼的老柳。", 5, 4, 4, 62, 19, 11, 8, 65, 120),
		new Foe("千年松", "山巅的千年古松。", 6, 4, 5, 78, 23, 14, 9, 80, 150),
		new Foe("树姥姥", "枯木林的主人。", 5, 5, 4, 210, 27, 12, 14, 450, 500),
		// group 3: water
		new Foe("蟹将", "横行霸道的螃蟹。", -1, 3, 2, 30, 12, 6, 6, 35, 60),
		new Foe("虾兵", "手持长枪的大虾。", 1, 3, 3, 44, 16, 7, 10, 50, 90),
		new Foe("蛤蟆精", "吐出毒雾的蛤蟆。", 2, 4, 4, 60, 20, 10, 8, 65, 120),
		new Foe("鲤鱼精", "想跃龙门的鲤鱼。", 4, 4, 5, 76, 24, 13, 14, 80, 150),
		new Foe("龟丞相", "活了千年的老龟。", 6, 4, 6, 95, 27, 18, 7, 95, 180),
		new Foe("蛟龙", "潜伏深泉的蛟龙。", 4, 5, 3, 160, 22, 9, 12, 350, 400),
		// group 4: ghosts
		new Foe("游魂", "四处游荡的孤魂。", 7, 4, 4, 55, 21, 10, 14, 65, 120),
		new Foe("冰魄", "寒冰凝成的精魄。", 5, 4, 5, 75, 25, 14, 16, 80, 150),
		new Foe("骷髅兵", "白骨拼成的士兵。", 2, 4, 6, 92, 28, 17, 15, 95, 180),
		new Foe("画皮鬼", "披着人皮的恶鬼。", 7, 4, 6, 88, 30, 16, 18, 95, 180),
		new Foe("九尾狐", "九尾修成的灵狐。", 6, 5, 6, 100, 32, 18, 20, 120, 300),
		new Foe("雪女", "寒冰窟的冰雪之女。", 5, 5, 5, 260, 32, 15, 17, 550, 600),
		new Foe("鬼王", "号令百鬼的魔头。", 7, 5, 6, 310, 37, 18, 20, 650, 800),
		// prologue foes: battle A, then battle B
		new Foe("小妖", "山间的小妖。", -1, 1, 1, 12, 7, 1, 5, 10, 5),
		new Foe("山魈", "独脚的山中怪物。", -1, 1, 1, 18, 8, 1, 6, 15, 5)
	};

	/** Catalogue groups (tabs of GameScreen.recordMenu): first foe id and number of foes. */
	public static final byte[] groupOffsets = new byte[]{0, 6, 12, 18, 24};
	public static final byte[] groupSizes = new byte[]{6, 6, 6, 6, 7};

	/** The boss of each zone 0..5: fought, won, recorded. */
	public static final byte[] encounterFoes = new byte[]{5, 11, 23, 17, 29, 30};

	/** Foes met in each maze 0..5. */
	private static final byte[][] mazeFoes = new byte[][]{
		{0, 1, 6, 12},
		{2, 7, 13, 18},
		{3, 8, 14, 19},
		{4, 9, 15, 20, 24},
		{10, 16, 21, 25},
		{22, 26, 27}
	};

	public static final Skill[] skillDefs = new Skill[]{
		new Skill("利爪", "利爪撕裂一个敌人。", new byte[]{0, 1}, 6, 4, 1, 10),
		new Skill("风刃", "风刃攻击一个敌人。", new byte[]{1, 2}, 10, 6, 1, 12),
		new Skill("落石", "山石砸向全部敌人。", new byte[]{2, 3, 4}, 6, 4, 2, 15),
		new Skill("回春", "恢复少量体力。", new byte[]{8}, 30, 10, 0, 15),
		new Skill("雷击", "天雷劈向一个敌人。", new byte[]{3, 4, 5}, 18, 8, 1, 20),
		new Skill("冰封", "寒冰冻住全部敌人。", new byte[]{5, 6}, 12, 6, 2, 25),
		new Skill("还魂", "恢复大量体力。", new byte[]{9}, 80, 20, 0, 30),
		new Skill("鬼火", "鬼火焚烧全部敌人。", new byte[]{6, 7}, 20, 10, 2, 30)
	};

	/** Shop rows are 0..6, one of each kind. */
	public static final Item[] items = new Item[]{
		new Item("止血草", "恢复体力50点。", 0, 30, 15, 0, 50),
		new Item("人参", "体力上限加20。", 1, 200, 100, 20, 0),
		new Item("大力丸", "攻击力加2。", 2, 250, 120, 2, 0),
		new Item("金刚丸", "防御力加2。", 3, 250, 120, 2, 0),
		new Item("神行丸", "速度加2。", 4, 200, 100, 2, 0),
		new Item("回城符", "在迷宫中使用，回到地图。", 5, 80, 40, 0, 0),
		new Item("地图", "带在身上可看迷宫小地图。", 6, 300, 150, 0, 0),
		new Item("养生丹", "体力上限加10。", 1, 0, 50, 10, 0),
		new Item("灵芝", "体力上限加30。", 1, 0, 150, 30, 0),
		new Item("何首乌", "体力上限加50。", 1, 0, 250, 50, 0),
		new Item("雪莲", "体力上限加100。", 1, 0, 500, 100, 0),
		new Item("小力丹", "攻击力加1。", 2, 0, 60, 1, 0),
		new Item("龙骨", "攻击力加3。", 2, 0, 180, 3, 0),
		new Item("虎胆", "攻击力加5。", 2, 0, 300, 5, 0),
		new Item("麒麟角", "攻击力加10。", 2, 0, 600, 10, 0),
		new Item("小坚丹", "防御力加1。", 3, 0, 60, 1, 0),
		new Item("龟甲", "防御力加3。", 3, 0, 180, 3, 0),
		new Item("犀角", "防御力加5。", 3, 0, 300, 5, 0),
		new Item("玄武鳞", "防御力加10。", 3, 0, 600, 10, 0),
		new Item("小速丹", "速度加1。", 4, 0, 50, 1, 0),
		new Item("鹰羽", "速度加3。", 4, 0, 150, 3, 0),
		new Item("豹骨", "速度加5。", 4, 0, 250, 5, 0),
		new Item("风神翼", "速度加10。", 4, 0, 500, 10, 0),
		new Item("大还丹", "恢复体力200点。", 0, 0, 60, 0, 200)
	};

	/** Materials (bag 1); the shop sells all six. */
	public static final Material[] materials = new Material[]{
		new Material("兽皮", "野兽的毛皮。", 20, 10),
		new Material("铁矿", "普通的铁矿石。", 30, 15),
		new Material("灵木", "带有灵气的木头。", 40, 20),
		new Material("寒玉", "冰凉的美玉。", 60, 30),
		new Material("朱砂", "画符用的朱砂。", 50, 25),
		new Material("妖丹", "妖怪修炼出的内丹。", 100, 50)
	};

	/**
	 * {result, first, second}; an ingredient is index | type << 8 (0 item, 1 material, 2 foe).
	 * Row 3 repeats the rare recipe so that fusionResult can show it.
	 */
	public static final short[][] recipes = new short[][]{
		{23, 0, 0x100},
		{5, 0x102, 0x104},
		{14, 2, 0x105},
		{28, 0x103, 0x104}
	};

	/** Recipes that give a foe. */
	public static final short[][] rareRecipes = new short[][]{
		{28, 0x103, 0x104}
	};

	/** Per catalogue foe, the recipes row shown as its secret recipe, or -1. */
	public static final byte[] fusionResult = new byte[]{
		-1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, 3, -1, -1
	};

	public static final Upgrade[] bagUpgrades = new Upgrade[]{
		new Upgrade("小行囊", "行囊可放15件", 0, 15),
		new Upgrade("中行囊", "行囊可放25件", 500, 25),
		new Upgrade("大行囊", "行囊可放35件", 1500, 35),
		new Upgrade("乾坤袋", "行囊可放50件", 4000, 50)
	};

	public static final Upgrade[] monsterBagUpgrades = new Upgrade[]{
		new Upgrade("小妖袋", "可带5只妖怪", 0, 5),
		new Upgrade("中妖袋", "可带10只妖怪", 600, 10),
		new Upgrade("大妖袋", "可带15只妖怪", 2000, 15),
		new Upgrade("锁妖塔", "可带20只妖怪", 5000, 20)
	};

	public static final Upgrade[] captureUpgrades = new Upgrade[]{
		new Upgrade("捕妖一级", "捕获率30%", 0, 30),
		new Upgrade("捕妖二级", "捕获率升至45%", 800, 45),
		new Upgrade("捕妖三级", "捕获率升至60%", 2500, 60),
		new Upgrade("捕妖四级", "捕获率升至80%", 6000, 80)
	};

	/** Equip slots; the last tier is the most (GameState is built with it). */
	public static final Upgrade[] equipSlotUpgrades = new Upgrade[]{
		new Upgrade("一格装备", "可装备1只妖怪", 0, 1),
		new Upgrade("二格装备", "可装备2只妖怪", 1000, 2),
		new Upgrade("三格装备", "可装备3只妖怪", 3000, 3)
	};

	public static final Upgrade[] forgeUpgrades = new Upgrade[]{
		new Upgrade("合成一级", "合成率60%", 0, 60),
		new Upgrade("合成二级", "合成率升至80%", 700, 80),
		new Upgrade("合成三级", "合成率升至100%", 2000, 100)
	};

	/** Floors of the mazes 0..5. */
	public static final Floor[][] mazeFloors = new Floor[][]{
		{new Floor(0, 4, 4, 6), new Floor(2, 4, 4, 6)},
		{new Floor(1, 4, 4, 6), new Floor(3, 5, 5, 8), new Floor(0, 5, 5, 8)},
		{new Floor(2, 5, 5, 8), new Floor(1, 5, 5, 8), new Floor(3, 5, 5, 8)},
		{new Floor(0, 5, 5, 8), new Floor(2, 5, 5, 8), new Floor(1, 6, 6, 10)},
		{new Floor(3, 5, 5, 8), new Floor(0, 6, 6, 10), new Floor(2, 6, 6, 10)},
		{new Floor(1, 6, 6, 10), new Floor(3, 6, 6, 10), new Floor(0, 6, 6, 10), new Floor(2, 6, 6, 10)}
	};

	/** Written by collectItem: [0] drop type (MazeGame.itemTypeNames), [1] id or gold. */
	public static final int[] pendingDrop = new int[2];

	/** By GameState.progress. */
	public static final String[] titles = new String[]{
		"初出茅庐", "行脚客", "游侠", "巧匠", "炼器师", "降妖师", "伏魔真人", "图鉴大师"
	};

	/** Help topics at home; the last entry goes back. */
	public static final String[] optionMenu = new String[]{
		"操作说明", "战斗说明", "收服妖怪", "合成说明", "返回"
	};

	public static final String[] helpPages = new String[]{
		"方向键移动，确定键选择，左软键开菜单，右软键返回。迷宫中面对宝物按确定拾取。",
		"战斗中可攻击、用法术、用道具或逃跑。法术来自装备的妖怪，次数用完可在工坊修复。",
		"战斗胜利后有机会捕获妖怪。打败妖王可得到它，回家记入图鉴便能前往下一处。",
		"在工坊选两样东西，按左软键合成。在图鉴开启密传可看妖怪的合成配方。"
	};

	/** Dialog lines: who speaks (0 narration, 1 hero, 2 other) and the text. */
	private static final byte[] lineKinds = new byte[]{
		0,
		2, 2, 1,
		2, 1, 2, 1,
		2, 2, 2, 1, 2,
		2, 2, 2, 1, 2,
		2, 2, 2, 1, 2,
		2, 2, 2, 1, 2,
		2, 2, 2, 1, 2,
		1, 2,
		0,
		2, 2, 1, 2, 2, 1, 0
	};

	private static final String[] lineTexts = new String[]{
		"四下一片寂静。",
		// 1..3: after the prologue
		"山神：少年，四方妖气大起，百姓受苦。",
		"山神：收服妖怪，记入图鉴，妖气自散。",
		"廖不凡：弟子明白，这就动身！",
		// 4..7: 狼王
		"狼王：哪来的小子，敢闯我的地盘？",
		"廖不凡：狼王，今日便收了你！",
		"狼王：罢了，我愿随你左右。",
		"廖不凡：回家把它记入图鉴吧。",
		// 8..12: zone 1, 雕王
		"山神：做得好。落雁谷又起妖气了。",
		"山神：去吧，小心雕王。",
		"雕王：小小凡人，也想上天吗？",
		"廖不凡：少废话，看招！",
		"雕王：好身手，我服了。",
		// 13..17: zone 2, 蛟龙
		"山神：幽泉洞的蛟龙危害泉水城。",
		"山神：快去降服它。",
		"蛟龙：谁敢扰我清修？",
		"廖不凡：你兴风作浪，我来收你！",
		"蛟龙：我输了，任你差遣。",
		// 18..22: zone 3, 树姥姥
		"山神：枯木林的树姥姥吸人精气。",
		"山神：此妖根深，务必当心。",
		"树姥姥：好嫩的娃儿，正好进补。",
		"廖不凡：老妖婆，休想！",
		"树姥姥：这把老骨头，就跟你吧。",
		// 23..27: zone 4, 雪女
		"山神：雪女冻住了雪山镇。",
		"山神：快去寒冰窟救人。",
		"雪女：又一个来送死的。",
		"廖不凡：快放了雪山镇的人！",
		"雪女：你的心倒是热的，我跟你走。",
		// 28..32: zone 5, 鬼王
		"山神：鬼王就在鬼哭岭后。",
		"山神：这是最后一战了。",
		"鬼王：凡人，竟敢闯我阎罗殿！",
		"廖不凡：鬼王，你的末日到了！",
		"鬼王：不可能……我竟会输……",
		// 33..34: before prologue battle B
		"廖不凡：这些小妖好生难缠。",
		"山魈：敢伤我的手下？吃我一爪！",
		// 35: a boss already beaten
		"此地妖王已被收服。",
		// 36..42: the end
		"山神：鬼王伏诛，妖气尽散了。",
		"山神：你收服的妖怪都在图鉴里。",
		"廖不凡：全靠山神指点。",
		"山神：天下太平，我也该回山里了。",
		"山神：廖不凡，好好保重。",
		"廖不凡：山神！",
		"山神化作一阵清风，飘然而去。"
	};

	/** One entry per dialog line; itemIds holds the line as UTF-8. */
	public static final Stats[] dialogLines = new Stats[lineTexts.length];

	/**
	 * Dialog rows of dialogLines indices. 2: after the prologue; 3m, 3m+1: before and after the
	 * challenge on map m; 3m+2: start of zone m; then before prologue battle B, a beaten boss,
	 * and the end.
	 */
	public static final short[][] dialogs = new short[][]{
		{0},
		{0},
		{1, 2, 3},
		{4, 5},
		{6, 7},
		{8, 9},
		{10, 11},
		{12, 7},
		{13, 14},
		{15, 16},
		{17, 7},
		{18, 19},
		{20, 21},
		{22, 7},
		{23, 24},
		{25, 26},
		{27, 7},
		{28, 29},
		{30, 31},
		{32, 7},
		{33, 34},
		{35},
		{36, 37, 38, 39, 40, 41, 42}
	};

	/** 0: opening scroll, 1: before the first battle, 2: after the prologue, 93: ending scroll. */
	public static final Message[] messages = new Message[94];

	static {
		for (int i = 0; i < dialogLines.length; i++) {
			dialogLines[i] = new Stats();
			dialogLines[i].kind = lineKinds[i];
			try {
				dialogLines[i].itemIds = lineTexts[i].getBytes("UTF-8");
			} catch (java.io.UnsupportedEncodingException e) {
				dialogLines[i].itemIds = lineTexts[i].getBytes();
			}
		}

		for (int i = 0; i < foes.length; i++) {
			foes[i].fileId = (byte) i;
		}

		Message empty = new Message("");
		for (int i = 0; i < messages.length; i++) {
			messages[i] = empty;
		}
		messages[0] = new Message("很久以前，人与妖各居一方，相安无事。\n\n不知从何时起，四方妖气大盛，妖怪纷纷下山作乱。\n\n青石村的少年廖不凡，自幼随山神学艺。\n\n这一天，他背起行囊，下山去了……");
		messages[1] = new Message("山路上忽然窜出几只小妖，挡住了去路。");
		messages[2] = new Message("击退山魈后，山神现身了。");
		messages[93] = new Message("鬼王伏诛，妖气散尽。\n\n被收服的妖怪们在图鉴中安睡，百姓重回田间。\n\n廖不凡回到青石村，偶尔翻开图鉴，想起那一段旅程。\n\n（全剧终）");
	}

	/**
	 * A random foe of the maze for one battle slot. A side slot may stay empty (-1), less often
	 * on deeper floors; the middle slot (sideSlot false) always gets a foe.
	 */
	public static int encounterFor(int maze, int floor, boolean sideSlot) {
		if (sideSlot && UiUtil.randomBelow(floor + 2) == 0) {
			return -1;
		}
		return mazeFoes[maze][UiUtil.randomBelow(mazeFoes[maze].length)];
	}

	/**
	 * Rolls the content of an item tile into pendingDrop: gold, a heal, a material, a stat item
	 * or a leave-maze / map item.
	 */
	public static void collectItem(int maze, int floor) {
		int roll = UiUtil.randomBelow(10);
		if (roll < 3) {
			pendingDrop[0] = 5;
			pendingDrop[1] = 30 + 30 * maze + 10 * floor;
		} else if (roll < 5) {
			pendingDrop[0] = 0;
			pendingDrop[1] = maze < 3 ? 0 : 23;
		} else if (roll < 7) {
			pendingDrop[0] = 1;
			pendingDrop[1] = UiUtil.randomBelow(materials.length);
		} else if (roll < 9) {
			pendingDrop[0] = 4;
			pendingDrop[1] = 7 + 4 * UiUtil.randomBelow(4) + maze / 3;
		} else {
			pendingDrop[0] = 3;
			pendingDrop[1] = 5 + UiUtil.randomBelow(2);
		}
	}
}
