/*
 * Draws the in-game menu panels on a logical area of at most 176x208 and moves their cursors: main
 * menu, hero status and equipment, pets, bag, save slots and help, shops, tasks, fusion and a pet
 * skill shop. Setting displayMode and then calling enterState resets that panel's state and sets
 * loaded; paint draws panel content only while loaded holds. paint centres the area, draws the
 * frame and dispatches on displayMode to helpers that read shared, mostly static cursor fields.
 * moveNext and movePrevious move those cursors, and the equip, purchase and stat methods change
 * the hero and GameSaveData, then rewrite stats or merge saves.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Menu screen drawn in a fixed 176x208 layout and centred on larger displays. displayMode picks
 * the panel. Several fields here (selectedRow, scrollOffset, targetCount, helpScroll, saveFrames,
 * hintTimer) are per-frame state that paint reads and advances.
 */
public final class FusionScreen implements CommandListener
{
	/**
	 * Sprite sheets loaded once by the constructor. The draw code cuts them into fixed cells, for
	 * example 14x14 frames of attributeIcons, 24x11 frames of buttonGlyphs, 7x11 digits of
	 * bigDigits and 7x10 digits of smallDigits, so a replacement image must keep those cell sizes
	 * and frame orders.
	 */
	private Image levelImage;
	private Image bigDigits;
	private Image smallDigits;
	private Image attributeIcons;
	private Image expIcon;
	private Image buttonGlyphs;
	private Image plusMinusImage;
	private Image partyIcon;
	private Image moneyIcon;
	/**
	 * Drawn as 6x7 digit cells, for the red pending-point numbers and for the money amount in the
	 * bag.
	 */
	private Image redNumberImage;
	/**
	 * Holds 10x7 frames: frame 0 is drawn above a list when it is scrolled, and frame 1 below it
	 * when more rows follow.
	 */
	private Image arrowImage;
	/**
	 * Holds 7x7 frames; frame 0 marks a positive pending point value beside a hero stat.
	 */
	private Image addDelImage;
	/**
	 * Two 9x9 cells stacked vertically, drawn on either side of each element count while elements
	 * are being assigned.
	 */
	private Image autoImage;
	/**
	 * Two 75x12 rows; the second row is drawn while elements are being assigned and the first row
	 * otherwise.
	 */
	private Image barImage;
	/**
	 * Not loaded by the constructor; loadWeaponWords or drawFusionPanel loads it on demand, and it
	 * is cut into 25x13 frames.
	 */
	private Image weaponWords;

	/**
	 * Copy of menuIndex taken by applyMenuSelection when a main menu entry is opened.
	 */
	private byte activeMenuItem;
	/**
	 * Main menu cursor, kept in 0..4 by the wrap-around in moveNext and movePrevious, and used by
	 * paint to pick the outlined title.
	 */
	private byte menuIndex;

	//初始选项索引
	private byte initialState = 0;
	/**
	 * Starts at 1, but the constructor sets it and initialState to 0 before menuIndex is computed
	 * from their sum.
	 */
	private byte startState = 1;

	/**
	 * paint and enterState branch on this value: 1 main menu, 2 hero panel, 3 drawPetList, 4
	 * drawBag, 5 hero-plus-pets target list, 6 system menu, 7 drawShop, 8 drawTaskPanel, 9
	 * drawFusionPanel and 10 drawSkillShop. Any other value draws only the frame.
	 */
	public byte displayMode;//状态 
	/**
	 * Sub-panel of mode 6: 0 draws menuItems, 3 the save slot boxes with the save banner, and 4
	 * the clipped, scrolling helpLines.
	 */
	public byte subScreenMode;
	/**
	 * The value 5 also exists and makes loadShopItems read a pet skill list. The value picks the
	 * shop.bin section, the table used for prices and names, and how countOwned counts.
	 */
	public byte actionType;// 操作类型，1 为物品，2 为装备
	/**
	 * drawBag also reads 4 under subMode 5 for the sell-count line. drawShop shows the description
	 * only at 0 and the buy prompt at 1.
	 */
	public byte actionMode;// 0 为浏览，1 为确认，2 为背包已满
	/**
	 * Choice on the bag's sell confirmation: 1 outlines the yes label, and any other value
	 * outlines the no label.
	 */
	public byte confirmChoice;
	/**
	 * Page of the fusion panel: 0 shows the selected material's description, 1 shows the message
	 * picked by fuseStatus[0]. enterState sets it to 0 on entering mode 9.
	 */
	public byte socketPage;
	/**
	 * When it is 0, drawBag works out sellPrice for the cursor entry on every paint; when it is 1,
	 * subMode 5 always shows the description panel and never the sell prompts.
	 */
	public static byte bagMode;// 1 为从菜单打开（使用），0 为从商店打开（出售）
	/**
	 * Mode 8 page: 0 draws the task name list, 1 the description of the task at taskRow +
	 * taskScroll.
	 */
	public static byte taskPage;
	public static byte skillPage;
	private byte[][] modeLinks = null;
	/**
	 * paint draws the displayMode panel only while this is true. enterState clears it at its start
	 * and sets it at its end, and applyMenuSelection and advanceMode clear it before calling
	 * enterState.
	 */
	private boolean loaded;
	/**
	 * Vertical bob of the scroll arrows: paint flips it between 0 and 2 on every fourth frame, and
	 * each arrow adds it to or subtracts it from its y.
	 */
	private byte arrowOffset;
	/**
	 * Sub-state within a mode. Mode 2 uses 1 overview, 2 point allocation, 8 equipment rows, 9 the
	 * replacement popup and 15 the skill list; mode 3 uses 3 list, 4 action menu, 10 status card,
	 * 11 message, 12 discard prompt, 13 skill list and 16 rename prompt; mode 4 uses 14 tab
	 * choice, 5 entry list, 6 options, 7 note and 11 message.
	 */
	public byte subMode;
	/**
	 * Mode 10 step: 1 lists the skills on sale; 2, 3 and 4 list the hero and pets, with a
	 * confirmation on top at 3 and a message box at 4.
	 */
	public byte skillShopStep;
	/**
	 * Highlighted equipment row, kept in 0..6 by moveNext and movePrevious. Rows 5 and 6 both take
	 * their candidates from bag group 5.
	 */
	public byte equipSlot;
	/**
	 * Set by swapEquipment to equipIndex + 1, so 0 means unequip and n means bag entry n - 1 of
	 * the group; it is put back to 0 before swapEquipment returns.
	 */
	private byte pendingIndex;
	private byte pageIndex;
	/**
	 * Rows of the mode 6 menu, created on the first entry to mode 6 and then kept.
	 */
	public String[] menuItems;
	/**
	 * Index of the outlined menuItems row in mode 6.
	 */
	public byte selectedButton;
	private String[] labels;
	/**
	 * Highlighted save slot in subScreenMode 3; slots run from 0 to GameConfig2.rmsCount - 1.
	 */
	public byte saveSlot;
	/**
	 * Appended to the shop.bin section name together with a prefix chosen by actionType, so each
	 * shop reads its own id list.
	 */
	public byte shopId;//shop编号 
	/**
	 * Each row is {id, price}. The id goes through indexOfItem, indexOfEquip or indexOfSkill
	 * depending on the screen. ownedCounts is read at the same row index.
	 */
	public short[][] shopItems;
	/**
	 * Count chosen in the shop, drawn between the arrows on the cursor row. In drawShop 0 shows
	 * the unit price and any other value the total; a successful purchase resets it to 0. In the
	 * bag it is the sell count.
	 */
	public byte quantity;
	/**
	 * One entry per shopItems row, at the same index, rebuilt by countOwned after the list is
	 * loaded and after each successful purchase.
	 */
	private short[] ownedCounts;

	/**
	 * Party units; the panels and equipment code here read only heroes[0], while commitStats and
	 * addPendingToBank work on whatever array they are given.
	 */
	public static Unit[] heroes;

	/**
	 * Reset to 0 whenever mode 1 is entered.
	 */
	public static byte curChapter = 0;
	public byte[] targetHeroes;
	/**
	 * Together with saveFrames, shows the save banner in subScreenMode 3; paint clears it once
	 * saveFrames runs out.
	 */
	public boolean showSaveNotice ;
	public String[] textLines;
	public byte saveFrames;

	/**
	 * Wrapped staff text; once it is non-null, enterState skips reading about.bin again on later
	 * visits to mode 6.
	 */
	private String[] staffLines;
	/**
	 * Help text wrapped 32 px narrower than the screen, which matches its drawing at x 16 in
	 * subScreenMode 4.
	 */
	public String[] helpLines;
	private int rowCount2 = 0;
	/**
	 * Absolute index of the selected entry within the current bag tab, not its row on the page;
	 * the highlight row is bagCursor - pageStart.
	 */
	public static byte bagCursor;

	/**
	 * Bag tab 0..3; it selects which entry list and which count drawBag, moveNext and the price
	 * lookup use.
	 */
	public static byte bagTab;
	/**
	 * Hero panel cursor: in subMode 1 it picks one of the three tabs, in subMode 2 one of the four
	 * attribute rows that moveNext spends points on.
	 */
	public byte activeTab;
	/**
	 * Highlighted option in the bag options row; it indexes the option label array, so it must
	 * stay below optionCount.
	 */
	public byte bagOption;
	/**
	 * Number of options drawBag offered on its last paint: 2, or 1 on the material tab.
	 */
	public byte optionCount;
	/**
	 * Names of the active tasks, built by enterState for mode 8 in the order of
	 * GameSaveData.activeTasks.
	 */
	public String[] taskNames;
	/**
	 * Highlighted row within the visible task window.
	 */
	public static short taskRow = 0;
	/**
	 * Index of the first visible task.
	 */
	public static short taskScroll = 0;
	/**
	 * Fixed at 176 on wide devices; the constructor lowers it only on narrower ones, and the many
	 * screenWidth < 176 branches then select the compact layout.
	 */
	private static int screenWidth = 176;//屏幕宽
	/**
	 * Set to 208 alongside screenWidth, or to the device height when the device is not wider than
	 * 176 px.
	 */
	public static int screenHeight = 208;//屏幕高

	/**
	 * Set by loadShopItems after a shop list has been read.
	 */
	boolean initialized;
	/**
	 * Pet list shown in modes 3 and 5; releaseSelectedPet replaces it with GameSaveData.getAllPets
	 * after a removal.
	 */
	public static LevelBuffer[] pets;
	/**
	 * Selected row within the three visible rows of the pet and target lists; the absolute entry
	 * is selectedRow + scrollOffset.
	 */
	static int selectedRow;
	/**
	 * Index of the first visible entry in the pet and target lists.
	 */
	static int scrollOffset;
	/**
	 * Highlighted entry 0..4 of the pet action menu in subMode 4.
	 */
	int petAction;

	/**
	 * Rows drawn per page of the pet, target and skill shop lists, matching the three 43 px boxes
	 * those lists draw.
	 */
	static byte visibleRows = 3;

	/**
	 * Message text wrapped into the small popup box for pet subMode 11, bag subMode 11 and skill
	 * shop step 4.
	 */
	String description;
	/**
	 * One TextPanel shared by all draw methods; each method that uses it clears it (or creates it)
	 * before adding its own lines, so its content never outlives one draw call.
	 */
	private TextPanel infoPanel;
	/**
	 * Shared scroll value: first visible row of the skill and equipment lists, and the scroll
	 * passed to infoPanel.draw by every panel that uses it.
	 */
	short cursorOffset;
	/**
	 * Skills listed by pet subMode 13 through drawSkillList.
	 */
	public static MonsterData[] skillEntries;
	/**
	 * Absolute index of the highlighted skill in drawSkillList.
	 */
	int skillCursor;
	/**
	 * Visible rows in the skill and equipment lists, also used by moveNext and movePrevious to
	 * decide when cursorOffset scrolls.
	 */
	public static int listRows = 3;
	
	/**
	 * Positioned, painted and set playing only in the wide layout of drawStatusCard.
	 */
	Sprite2 petSprite;

	static String[][] petTraits;
	/**
	 * Read by commandAction when the confirm command arrives; its text becomes newPetName.
	 */
	TextField nameField =null;
	Form renameForm = null;

	/**
	 * Bag pages hold gridRows x gridColumns entries; the entry at row r and column c is pageStart
	 * + r * gridColumns + c.
	 */
	public static byte gridRows = 4;
	public static byte gridColumns = 1;
	/**
	 * First entry of the visible bag page; moveNext and movePrevious shift it by gridColumns.
	 */
	public static byte pageStart = 0;
	/**
	 * Set by moveNext when paging onto the row of the last entry and cleared by movePrevious on
	 * paging back.
	 */
	public static boolean atEnd = false;
	/**
	 * Entry counts of the four bag tabs, refreshed by updateCounts. drawFusionPanel also
	 * overwrites otherCount with the fusion material count.
	 */
	public static short equipCount;
	public static short recoveryCount;
	public static short materialCount;
	public static short otherCount;
	/**
	 * Outcome of purchaseSelected: 1 bought, 2 the owned count would pass 99, 3 bag full, 4 not
	 * enough money.
	 */
	public byte purchaseResult = 1;

	/**
	 * Item ids of the recovery, fusion material and other bag tabs, rebuilt by resetItemLists;
	 * enterState for mode 9 rebuilds fusionItems on its own.
	 */
	public static short[] recoveryItems;
	public static short[] fusionItems;
	public static short[] otherItems;

	/**
	 * Pixel offset added to every help line in subScreenMode 4.
	 */
	short helpScroll;
	/**
	 * Set by setPrompt; paint shows the prompt box only while this is true and hintTimer is
	 * positive.
	 */
	private boolean canAdvance;
	private String hintText;
	/**
	 * Number of paints the prompt box stays up; paint lowers it by one each time the box condition
	 * holds.
	 */
	private short hintTimer;
	/**
	 * First visible fusion material; the fusion list shows maxSlots rows starting here.
	 */
	public static byte listOffset = 0;
	public static byte maxSlots = 3;
	public byte fontSize = 1;
	/**
	 * Highlighted row within the visible fusion list, so the selected material is
	 * fusionItems[selectedSlot + listOffset].
	 */
	public static byte selectedSlot = 0;

	/**
	 * Item id whose name is drawn on the fusion panel's second label line when it is positive.
	 */
	public static short heldGem = 0;
	/**
	 * Equipment the fusion panel works on; enterState for mode 9 picks it, and null switches the
	 * panel to a message.
	 */
	public static Equipment socketEquip;
	/**
	 * fuseStatus[0] picks the socketPage 1 message: -2, -1, 0 and 1 each have one; the starting -3
	 * matches none, so the box draws an empty message.
	 */
	public static short[] fuseStatus = {-3, 0, 0, 0};

	/**
	 * Entry count of the mode 5 list, recomputed by every paint of that list.
	 */
	int targetCount = 0 ;
	/**
	 * Element points still to assign while allocatingElements is set; 0 switches the hint to the
	 * finish prompt.
	 */
	byte elementsLeft = 10;
	/**
	 * Assigned element points, one per row of the element allocation panel, drawn beside icon
	 * cells 0..3.
	 */
	byte[] heroElements = {0, 0, 0, 0};
	/**
	 * Origin of the hero header; recomputed on every paint of mode 2 and overwritten again for
	 * subMode 2.
	 */
	private int bannerX;
	private int bannerY;
	/**
	 * Left inset and top of the skill list, set by drawSkillList on each paint.
	 */
	private int skillListX;
	private int skillListY;
	/**
	 * Top-left of the status card, set by drawStatusCard on each paint.
	 */
	private int cardX;
	private int cardY;
	/**
	 * Unit sell price of the cursor entry, computed by drawBag when bagMode is 0 and read by the
	 * sell prompts in the same paint.
	 */
	public static short sellPrice = 0;
	/**
	 * When true, drawBag subMode 7 shows the note that the entry cannot be discarded or used; when
	 * false the note is empty.
	 */
	public static boolean questItemNote = false;

	/**
	 * Left inset and top of the bag panel, set by drawBag on each paint.
	 */
	private int bagX;
	private int bagY;
	/**
	 * Highlighted row of the equipment popup; -1 is the unequip row above the candidates.
	 */
	public static byte highlightIndex = -1;
	/**
	 * Bag index of the highlighted popup candidate, moved in step with highlightIndex; -1 means
	 * unequip.
	 */
	public static byte equipIndex = -1;
	/**
	 * First visible popup row when the candidate list scrolls; -1 shows the unequip row at the
	 * top.
	 */
	short innerScroll = -1;
	/**
	 * Visible rows in the equipment popup; candidate lists of this many entries or more scroll.
	 */
	private byte popupRows = 3;
	/**
	 * Cached description lines of the equipment being shown, rebuilt only while descriptionBuilt
	 * is false.
	 */
	private String[] descriptionLines = new String[2];
	/**
	 * Cleared by moveNext and movePrevious on every call, so the next paint rebuilds
	 * descriptionLines for the new selection.
	 */
	public boolean descriptionBuilt =false;
	/**
	 * Inset and top of the equipment list, set by drawEquipPanel on each paint.
	 */
	private int margin;
	private int topY;
	/**
	 * Task rows that fit in the list box, recomputed by drawTaskPanel on each paint.
	 */
	public static byte taskRows =  3;
	/**
	 * Origin of the fusion panel, set by drawFusionPanel on each paint.
	 */
	private int fusionX;
	private int fusionY;
	/**
	 * rowCount is rewritten by the draw methods (3 for the skill list, 4 for the shop), so other
	 * readers see the value of whichever screen drew last. shopScroll is the first visible row and
	 * cursorIndex the selected row inside that window, so the selected entry is shopItems[shopScroll
	 * + cursorIndex].
	 */
	public static byte rowCount = (byte)5;
	 public static byte shopScroll = 0;
	public static byte cursorIndex = 0;
	/**
	 * Origin of the shop list, written by drawShop on each paint.
	 */
	private int listX;
	private int listY;
	/**
	 * Scratch lines for one text box; each draw sets it, draws it and sets it back to null.
	 */
	private static String[] confirmLines;
	/**
	 * Name taken from nameField by commandAction; shown in the rename prompt of subMode 16.
	 */
	String newPetName;
	/**
	 * Needs GameCanvas.instance.scene to exist, since the start mode is read from its flags.
	 * Builds modeLinks, loads the sprite sheets and fixes the logical screen size; loaded starts
	 * false, so paint draws only the frame (and the main menu in mode 1) until enterState runs.
	 */
	public FusionScreen()
	{

		//初始选项索引为0
			initialState  = this.startState = 0;			
		   // Both start values are 0, so the menu cursor starts on the first entry. While a hero
		   // is being created or elements assigned the screen opens on mode 2; otherwise it opens
		   // on the main menu.
		   this.menuIndex = (byte) (this.initialState + this.startState);
		   //决定状态
		if (GameCanvas.instance.scene.creatingHero  ||   GameCanvas.instance.scene.allocatingElements)
		  this.displayMode =  2;		  
		 else
		  this.displayMode =  1;
		loaded = false ;
		 this.modeLinks = null;
		 // Each row is {mode, key, next mode}. advanceMode looks them up through findAttr, which
		 // follows only rows whose key is 8, so rows 2 and 3 are the ones it takes.
		 this.modeLinks = new byte[ 8][];
		 this.modeLinks[0] = new byte[] { 2, (byte) Keys.rightSoft, 1 };
	     this.modeLinks[1] = new byte[] { 3, (byte) Keys.rightSoft, 1 };
	     this.modeLinks[2] = new byte[] { 4, 8, 5 };
	     this.modeLinks[3] = new byte[] { 5, 8, 4 };
	     this.modeLinks[4] = new byte[] { 5, (byte) Keys.rightSoft, 4 };
	     this.modeLinks[5] = new byte[] { 4, (byte) Keys.rightSoft, 1 };
	     this.modeLinks[6] = new byte[] { 6, (byte) Keys.rightSoft, 1 };
	     this.modeLinks[7] = new byte[] { 8, (byte) Keys.rightSoft, 1 };	   
	     //加载图片资源
	      barImage = Images.load("/tp/pet/sxd.gf");
          redNumberImage = Images.load("/tp/red_number_s.gf");//红色
          arrowImage = Images.load("/tp/arrow.gf");
          addDelImage = Images.load("/tp/adddel.gf");//加减
          levelImage = Images.load("/tp/pet/lv.gf");
          bigDigits = Images.load("/tp/pet/maxnumbers.gf");
          smallDigits = Images.load("/tp/pet/minnumbers.gf");
          attributeIcons = Images.load("/tp/pet/fire.gf");
          expIcon = Images.load("/tp/pet/exp.gf");
          buttonGlyphs = Images.load("/tp/pet/jmtp.gf");
          plusMinusImage = Images.load("/tp/pet/jiajian.gf");//加减
          partyIcon = Images.load("/tp/pet/czxx.gf");
          autoImage = Images.load("/tp/pet/zdjmjt.gf");
          moneyIcon = Images.load("/tp/money.gf");//钱
          
          GameScene.isLoadingShop = false ;
          
          // The image cache is cleared on every device model except the two listed.
          if (!GameConfig2.model.equals("N7610")&&!GameConfig2.model.equals("N73")){
      		    Images.clearCache();
      	 }
     
          // Only the width is compared. A device wider than 176 px keeps 176x208, which paint then
          // centres; any other device uses its own width and height.
          if (GameConfig2.screenSize[0] > 176) {
  			screenWidth = 176;
  			screenHeight = 208;
  		} else {
  			screenWidth = GameConfig2.screenSize[0];
  			screenHeight = GameConfig2.screenSize[1];
  		}

	}
	//读取商店数据
	 public final void loadShopItems()
	  {
		// Reads the id list for actionType and shopId from shop.bin, between the section name and
		// "end", separated by commas. Each row gets its price from the item, equipment or skill
		// table, and an id not in that table gets 0. If no list is found, shopItems keeps its
		// previous content; for actionType values other than 1, 2 and 5 nothing is read at all.
		if(GameConfig2.debug){
			System.out.println("读取商店数据");
		}		
	    if (this.actionType == 1)
	    {
	      // For shopId 3 this reads the ids after the section name "itemShop3:".
	      short[] ids = TextUtil.getShorts(TextUtil.readText("/bin/shop.bin"), "itemShop" + this.shopId + ":", "end", ",", "lib");
	      if (ids != null) {
	    	  // One row per id: column 0 holds the id and column 1 its price.
	    	  this.shopItems = new short[ids.length][2];
	        for (int j = 0; j < ids.length; j++)
	        {
	          this.shopItems[j][0] = ids[j];
	          // A negative index means the id is not in the item table; price 0 then makes
	          // drawShop mark the entry as not for sale.
	          int i = GameSaveData.indexOfItem(this.shopItems[j][0]);
	          if (i >= 0)
	          {
	        	  this.shopItems[j][1] = GameSaveData.itemPrices[i];
	          }
	          else
	          {
	        	  this.shopItems[j][1] = 0;
	          }
	        }
	      }
	      // countOwned reads GameSaveData.items, so the items are loaded before the owned counts
	      // are rebuilt.
	      GameSaveData.loadItems();
	      countOwned(this.shopItems);
	    }
	    else if (this.actionType == 2)
	    {
	      short[] ids = TextUtil.getShorts(TextUtil.readText("/bin/shop.bin"), "equipShop" + this.shopId + ":", "end", ",", "lib");
	      if (ids != null) {
	    	  this.shopItems = new short[ids.length][2];
	        for (int j = 0; j < ids.length; j++)
	        {
	          this.shopItems[j][0] = ids[j];
	          // Equipment ids resolve through indexOfEquip and take their price from
	          // Equipment.prices.
	          int i = GameSaveData.indexOfEquip(this.shopItems[j][0]);
	          if (i >= 0)
	          {
	        	  this.shopItems[j][1] = Equipment.prices[i];
	          }
	          else
	          {
	        	  this.shopItems[j][1] = 0;
	          }
	        }
	      }
	      // countOwned reads Equipment.slots for equipment, so the tables are loaded first.
	      Equipment.loadTables();
	      countOwned(this.shopItems);
	    }
	    else if (this.actionType == 5)
	    {
	      // Pet skill shops never call countOwned, so ownedCounts is not rebuilt for them.
	      short[] ids = TextUtil.getShorts(TextUtil.readText("/bin/shop.bin"), "petskillShop" + this.shopId + ":", "end", ",", "lib");
	      if (ids != null) {
	    	  this.shopItems = new short[ids.length][2];
	        for (int j = 0; j < ids.length; j++)
	        {
	          this.shopItems[j][0] = ids[j];
	          // Skill rows take their price from MonsterData.skillValues.
	          int i = GameSaveData.indexOfSkill(this.shopItems[j][0]);
	          if (i >= 0)
	          {
	        	  this.shopItems[j][1] = MonsterData.skillValues[i];
	          }
	          else
	          {
	        	  this.shopItems[j][1] = 0;
	          }
	        }
	      }
	    }
	    this.initialized = true;
	  }
	/**
	 * Builds ownedCounts so that entry i is how many of rows[i][0] the player owns. For items it
	 * is the count column of the matching GameSaveData.items row; for equipment it is the number
	 * of copies in the bag group of the item's slot. For any other actionType every entry stays 0,
	 * and null rows leave ownedCounts untouched.
	 */
	private void countOwned(short[][] rows)
	  {
	    if (rows == null) {
	      return;
	    }
	    // A fresh array of zeros, one per row, is made on each call.
	    this.ownedCounts = new short[rows.length];
	    if (this.actionType == 1)
	    {
	      for (int i = 0; i < rows.length; i++) {
	        // The scan does not stop at a match, so if an id appeared in more than one row the
	        // last row's count would be kept.
	        for (int j = 0; (GameSaveData.items != null) && (j < GameSaveData.items.length); j++) {
	          if (GameSaveData.items[j][0] == rows[i][0]) {
	            this.ownedCounts[i] = GameSaveData.items[j][1];
	          }
	        }
	      }	 
	    }
	    else if (this.actionType == 2)
	    {
	    	  this.ownedCounts = new short[rows.length];
		      for (int i = 0; i < rows.length; i++)
		      {
		        short s = 0;
		        // Equipment is counted per copy in the bag row for its slot, with slot 1 stored
		        // in row 0.
		        for (int j = 0; (GameSaveData.equipIds != null) && (GameSaveData.equipIds[(Equipment.slots[GameSaveData.indexOfEquip(rows[i][0])] - 1)] != null) && (j < GameSaveData.equipIds[(Equipment.slots[GameSaveData.indexOfEquip(rows[i][0])] - 1)].length); j++) {
		          // Each matching id in the group adds one, so two copies of the same id in the
		          // group give 2.
		          if (GameSaveData.equipIds[(Equipment.slots[GameSaveData.indexOfEquip(rows[i][0])] - 1)][j] == rows[i][0]) {
		            s = (short)(s + 1);
		          }
		        }
		        this.ownedCounts[i] = s;
		      }
	    }
	  }
	 //加载武器图
    public final void loadWeaponWords()
    {
        // Loads the sheet only once; later calls keep the existing image.
        if (weaponWords == null)
        {
            weaponWords = Images.load("/tp/weaponWords.gf");//武器
        }
    }
	/**
	 * Runs the entry work for displayMode: resets cursorIndex, then per mode loads the tables it
	 * draws from and resets its cursors and lists. loaded is false while this runs and true
	 * afterwards, and System.gc is requested before and after. Mode 5 and values outside 1..10
	 * only get the common resets.
	 */
	public final void enterState(){
		System.gc();
		loaded = false ;
		cursorIndex = 0 ;
		switch (displayMode) {
		case 1:
			 // Mode 1 resets the chapter and the tab.
			 curChapter = 0;
		     activeTab = 0;
			break;
		
		case 2:
			  // Mode 2 draws equipment names and the weapon word frames, so both are loaded.
			  // Creating a hero or assigning elements opens the allocation view (subMode 2) on row
			  // 0; otherwise the overview (subMode 1) keeps the current activeTab.
			  Equipment.loadTables();
			  loadWeaponWords();     
		      if ((GameCanvas.instance.scene.creatingHero) || (GameCanvas.instance.scene.allocatingElements))      
		      { 
		    	this.activeTab = 0;
		        this.subMode = 2;
		      }	      
		      else    
		    	  this.subMode = 1;

			break;
		
		case 3:
			loadWeaponWords();
			int i = 0;
			 // Counts the pets in the party and brings partyPetCount in line with that
			 // number.
			 for (int j = 0; (pets != null) && (j < pets.length); j++)
			        if (pets[j].inParty)
			          i++;
			 if (GameSaveData.partyPetCount != i)
			      GameSaveData.partyPetCount = (byte) i;
			 
			 // The pet list opens at its first entry with the first action highlighted, in list
			 // view (subMode 3).
			 selectedRow = 0;
		     scrollOffset = 0;
		     petAction = 0;
		     subMode = 3;
			break;
		case 4:
			 // Bag entry: items and equipment tables are loaded, the items sorted into the three
			 // tab lists and the four counts taken from those lists, in that order, since
			 // updateCounts reads what resetItemLists built. The bag opens on tab 0 in tab choice
			 // view (subMode 14), with cursor and page at 0 and a sell count of 1.
			 GameSaveData.loadItems();
		     Equipment.loadTables();
		     resetItemLists();
		     updateCounts();
		     subMode = 14;
		     bagCursor = 0;
		     pageStart = 0;
		     bagTab = 0;
		     quantity = 1;
		     atEnd = false;
			break;
		case 6:
			// The about text is read and wrapped only the first time; staffLines stays set
			// afterwards, so later entries skip the file read.
			if (staffLines == null)
		      {
		        // about.bin holds the staff, version and help sections, each between its start and
		        // end markers.
		        String aboutText = TextUtil.readText("/bin/about.bin");
		        this.staffLines = TextUtil.wrapText(TextUtil.extractSection(aboutText, "staff:", "staffEnd"), "\r\n", screenWidth - 10);

		        TextUtil.wrapText(TextUtil.extractSection(aboutText, "ver:", "verEnd"), "\r\n", screenWidth - 10);

		        this.helpLines = TextUtil.wrapText(TextUtil.extractSection(aboutText, "help:", "helpEnd"), "\r\n", screenWidth - 32);
		      }
		      // Menu and slot labels are created once and reused.
		      if (this.menuItems == null) {
		        this.menuItems = new String[] { "储存进度", "游戏说明", "返回主菜单" };
		      }
		      if (this.labels == null) {
		        this.labels = new String[] { "进度一", "进度二", "进度三" };
		      }
			break;
		case 7:
			// Shop entry reloads only the table the current actionType needs; shopItems itself
			// comes from loadShopItems and is not rebuilt here. The cursor, count and browse state
			// start at 0.
			if (this.actionType == 1) {
				GameSaveData.loadItems();
			    } else if (this.actionType == 2) {
			    	Equipment.loadTables();
			    }
			    this.shopScroll = 0;
			    this.cursorIndex = 0;
			    this.quantity = 0;
			    this.actionMode = 0;
		    	break;
		case 8:
			 // Task entry returns the list to its top and to the list page, and rebuilds taskNames
			 // from scratch, so it never holds names from an earlier visit.
			 taskRow = 0;
		     taskScroll = 0;
		     taskPage = 0;
		     taskNames = null;
		     // Task tables load only if they have not been loaded yet.
		     if (GameSaveData.taskNames == null) {
		    	 GameSaveData.loadTasks();
		     }

		     // Names follow the order of activeTasks; the first matching name id is used, and an id
		     // with no match adds no name.
		     for (int j = 0; (GameSaveData.activeTasks != null) && (j < GameSaveData.activeTasks.length); j++) {
		       for (int k = 0; k < GameSaveData.taskIds.length; k++) {
		         if (GameSaveData.activeTasks[j] == GameSaveData.taskIds[k])
		         {
		        	 // taskNames was reset to null above, so it stays null when no active task has
		        	 // a name.
		        	 taskNames = TextUtil.append(taskNames, GameSaveData.taskNames[k]);
		           break;
		         }
		       }
		     }
			break;
		case 9:
			  // Fusion entry: unlike resetItemLists, which also puts type 2 items into
			  // fusionItems, only type 5 items are collected here.
			  GameSaveData.loadItems();
		      Equipment.loadTables();
		      fusionItems = null;

		      if (GameSaveData.items != null)
		    	  for (int l = 0; l < GameSaveData.items.length; l++)
		    	        {
		      		  // Each bag id's type is looked up in itemTypes by its table index.
		      		  i = GameSaveData.indexOfItem(GameSaveData.items[l][0]);
		    	          if (GameSaveData.itemTypes[i] == 5) { 
		    	        	  fusionItems = TextUtil.append(fusionItems, GameSaveData.items[l][0]);  	         			        
		                    }
		    	        }
		      // The equipment to socket is the first one the hero wears that has a free socket.
		      socketEquip = null;
		      // A socket is free when socketsUsed is below socketStat + socketSlots; with 1 used
		      // of 1 + 1 the item qualifies. Only heroes[0] is searched, in slot order.
		      for (int l = 0; heroes[0].equips != null && socketEquip == null && l < heroes[0].equips.length; l++)
		    	  if (heroes[0].equips[l] != null && heroes[0].equips[l].socketsUsed < heroes[0].equips[l].socketStat + heroes[0].equips[l].socketSlots)
		    		  socketEquip = heroes[0].equips[l];
		    // The fusion panel opens on its material page.
		    socketPage = 0;
			break;
		case 10:
			// Skill shop entry starts at the top of the list, on the skill list step.
			shopScroll = 0;
		    cursorIndex = 0;
		    skillShopStep = 1;
		    break;
		default:
			break;
		}
		System.gc();
        loaded = true;
  }

	//按类型重建物品列表
	public static void resetItemLists()
	{
		 // Rebuilds the three tab lists from GameSaveData.items, in that array's order: type 1
		 // goes to recoveryItems, types 2 and 5 to fusionItems, types 3 and 4 to otherItems, and
		 // any other type to no list. A list with no entries stays null, and the tab counts match
		 // only after updateCounts runs on the new lists.
		 recoveryItems = null;
		 fusionItems = null; 
		 otherItems = null;

		 if (GameSaveData.items != null)
		   for (int i = 0; i < GameSaveData.items.length; i++)
		    {
		 	  // Each bag id must be in the item table, since the index is used without a check.
		 	  int j = GameSaveData.indexOfItem(GameSaveData.items[i][0]);
		      if (GameSaveData.itemTypes[j] == 1){
		    	  recoveryItems = TextUtil.append(recoveryItems, GameSaveData.items[i][0]);
		      }
		      else if (GameSaveData.itemTypes[j] == 2)	      
		    	  fusionItems = TextUtil.append(fusionItems, GameSaveData.items[i][0]);
		    
		      else if (GameSaveData.itemTypes[j] == 3)
		    	  otherItems = TextUtil.append(otherItems, GameSaveData.items[i][0]);
		      else if (GameSaveData.itemTypes[j] == 4)
		    	  otherItems = TextUtil.append(otherItems, GameSaveData.items[i][0]);
		      else if (GameSaveData.itemTypes[j] == 5)
		    	  fusionItems = TextUtil.append(fusionItems, GameSaveData.items[i][0]);  
		    } 
	}


    /**
     * Draws one frame. On screens wider than 176 px the 176x208 area is centred by translating the
     * origin; then come the frame, the main menu titles in mode 1, the current panel once loaded,
     * the prompt box, and last GraphicsHelper's overlay in device coordinates.
     */
    public final void paint(Graphics graphics) {
        int offsetX = 0;
        int offsetY = 0;
        // The offsets centre the logical area: a 240x320 screen gives (240 - 176) / 2 = 32 and
        // (320 - 208) / 2 = 56.
        if (GameConfig2.screenSize[0] > 176) {
            offsetX = (GameConfig2.screenSize[0] - screenWidth) / 2;
            offsetY = (GameConfig2.screenSize[1] - screenHeight) / 2;
        }
        graphics.translate(offsetX, offsetY);
        // Every fourth frame flips arrowOffset, so scroll arrows move 2 px back and forth.
        if (GameCanvas.instance.frameCount % 4 == 0) {
            if (arrowOffset == 0) {
                arrowOffset = 2;
            } else {
                arrowOffset = 0;
            }
        }

        /* 界面边框 */
        int height = screenHeight;
        // The border is three stacked rounded rectangles, each inset 1 px and 2 px narrower than
        // the last.
        graphics.setColor(551338);
        graphics.fillRoundRect(0, 0, screenWidth - 1, height - 1, 8, 8);
        graphics.drawRoundRect(0, 0, screenWidth - 1, height - 1, 8, 8);
        graphics.setColor(13690872);
        graphics.fillRoundRect(1, 1, screenWidth - 3, height - 3, 8, 8);
        graphics.drawRoundRect(1, 1, screenWidth - 3, height - 3, 8, 8);
        graphics.setColor(11983606);
        graphics.fillRoundRect(2, 2, screenWidth - 5, height - 5, 8, 8);
        graphics.drawRoundRect(2, 2, screenWidth - 5, height - 5, 8, 8);
        // Dashes along all four edges are drawn only on the full 176-wide layout.
        if (screenWidth >= 176) {
            // At height 208 this gives (208 - 20) / 8 = 23 vertical dashes on each side, 8 px
            // apart starting at y 10.
            byte rows = (byte) ((screenHeight - 20) / 8);
            for (int row = 0; row < rows; row++) {
                graphics.setColor(16777215);
                graphics.fillRect(5, 10 + row * 8, 2, 6);
            }

            for (int row = 0; row < rows; row++) {
                graphics.setColor(16777215);
                graphics.fillRect(screenWidth - 7, 10 + row * 8, 2, 6);
            }

            // At width 176 this gives (176 - 10) / 8 = 20, and the loops draw columns + 1 = 21
            // dashes along the top and bottom edges.
            byte columns = (byte) ((screenWidth - 10) / 8);
            for (int column = 0; column < columns + 1; column++) {
                graphics.setColor(16777215);
                graphics.fillRect(5 + column * 8, 5, 6, 2);
            }

            for (int column = 0; column < columns + 1; column++) {
                graphics.setColor(16777215);
                graphics.fillRect(5 + column * 8, screenHeight - 15, 6, 2);
            }
        }

        // The main menu is drawn here, outside the loaded check, so it shows even before
        // enterState finishes.
        if (displayMode == 1) {
            String[] menuTitles = { "人物界面", "宠物界面", "背包界面", "任务界面", "系统界面" };
            // Centres a block six lines of lineHeight tall. With lineHeight 16 the first title
            // sits at (198 - 96) / 2 = 51, and each later title steps lineHeight + 2.
            int menuTop = (screenHeight - 10 - 6 * TextUtil.lineHeight) / 2;
            for (int index = 0; index < menuTitles.length; index++) {
                if (menuIndex == index) {
                    // The entry at menuIndex is drawn outlined; the others in plain text.
                    TextUtil.drawOutlined(graphics, menuTitles[menuIndex], screenWidth / 2, menuTop + (TextUtil.lineHeight + 2) * index, 16187136, 14560557, 17);
                } else {
                    graphics.setColor(5404283);
                    graphics.drawString(menuTitles[index], screenWidth / 2, menuTop + (TextUtil.lineHeight + 2) * index, 17);
                }
            }
        }
        // Runs every frame, loaded or not, ahead of GraphicsHelper.paint at the end of this method.
        GraphicsHelper.setMode(3);
        if (loaded) {
            switch (displayMode) {
                // Mode 1 content is drawn above, outside the loaded check, so nothing more is
                // needed here.
                case 1:
                    break;
                case 2: {
                    // Mode 2 shows heroes[0] only.
                    Unit unit = heroes[0];

                    // bannerX and bannerY place the whole header; the compact layout starts it
                    // near the top-left corner.
                    if (screenWidth < 176) {
                        bannerX = 4;
                        bannerY = 2;
                    } else {
                        bannerX = 26;
                        bannerY = 16;
                    }
                    // The name, level and the HP and MP bars are shared by the overview and the
                    // allocation views.
                    if (subMode == 1 || subMode == 2) {
                        graphics.setColor(551338);
                        // For two listed device models the name is drawn 3 px higher.
                        if (GameConfig2.model.equals("N6230i") || GameConfig2.model.equals("K1")) {
                            graphics.drawString(unit.name, bannerX, bannerY - 4, 20);
                        } else {
                            graphics.drawString(unit.name, bannerX, bannerY - 1, 20);
                        }

                        // The level is drawn only when levelImage exists, since its width places
                        // the number 5 px to its right.
                        if (levelImage != null) {
                            graphics.drawImage(levelImage, screenWidth / 2, bannerY, 20);

                            TextUtil.drawNumber(graphics, unit.stats[0], screenWidth / 2 + levelImage.getWidth() + 5, bannerY, bigDigits, 7, 11, 1, 0, 20);
                        }
                        // Two label boxes and bar frames, 18 px apart: the first for stats[3] of
                        // stats[16], the second for stats[5] of stats[17].
                        for (int bar = 0; bar < 2; bar++) {
                            graphics.setColor(15971453);
                            graphics.fillRoundRect(bannerX, bannerY + 15 + bar * 18, 30, 15, 4, 4);
                            graphics.setColor(13727013);
                            graphics.drawRoundRect(bannerX, bannerY + 15 + bar * 18, 30, 15, 4, 4);
                            graphics.setColor(3749685);
                            graphics.fillRoundRect(bannerX + 50, bannerY + 17 + bar * 18, 65, 12, 4, 4);
                            graphics.setColor(13727013);
                            graphics.drawRoundRect(bannerX + 50, bannerY + 17 + bar * 18, 65, 12, 4, 4);
                        }

                        if (buttonGlyphs != null) {
                            // buttonGlyphs frames 0 and 1 label the two bars.
                            TextUtil.drawFrame(graphics, buttonGlyphs, 24, 11, 0, bannerX + 4, bannerY + 17, 20, 0);
                            TextUtil.drawFrame(graphics, buttonGlyphs, 24, 11, 1, bannerX + 4, bannerY + 17 + 18, 20, 0);
                        }

                        // The fill scales to the 64 px inside the 65 px frame: 45 of 120 gives 64
                        // * 45 / 120 = 24 px. Integer division rounds down, and stats[16]
                        // must be non-zero.
                        int hpWidth = 64 * unit.stats[3] / unit.stats[16];
                        // Each bar is two fills, 5 px and 6 px high, stacked to form one 11 px
                        // bar.
                        graphics.setColor(16626615);
                        graphics.fillRect(bannerX + 51, bannerY + 18, hpWidth, 5);
                        graphics.setColor(15551829);
                        graphics.fillRect(bannerX + 51, bannerY + 23, hpWidth, 6);
                        // Same scaling against stats[17], which must likewise be non-zero.
                        int mpWidth = 64 * unit.stats[5] / unit.stats[17];
                        graphics.setColor(10083826);
                        graphics.fillRect(bannerX + 51, bannerY + 18 + 18, mpWidth, 5);
                        graphics.setColor(3448255);
                        graphics.fillRect(bannerX + 51, bannerY + 23 + 18, mpWidth, 6);
                        // Anchor 24 (TOP | RIGHT) ends the current value 4 px left of the bar
                        // centre at +32, and anchor 20 starts the maximum 4 px right of it.
                        TextUtil.drawNumber(graphics, unit.stats[3], bannerX + 50 + 32 - 4, bannerY + 18, smallDigits, 7, 10, 24);
                        // The 5 px region at x = 70 starts right after ten 7 px cells of
                        // smallDigits. Anchor 17 (HCENTER | TOP) centres it between the two
                        // numbers.
                        graphics.drawRegion(smallDigits, 70, 0, 5, 10, 0, bannerX + 50 + 32, bannerY + 18, 17);
                        TextUtil.drawNumber(graphics, unit.stats[16], bannerX + 50 + 32 + 4, bannerY + 18, smallDigits, 7, 10, 20);
                        TextUtil.drawNumber(graphics, unit.stats[5], bannerX + 50 + 32 - 4, bannerY + 18 + 18, smallDigits, 7, 10, 24);
                        graphics.drawRegion(smallDigits, 70, 0, 5, 10, 0, bannerX + 50 + 32, bannerY + 18 + 18, 17);
                        TextUtil.drawNumber(graphics, unit.stats[17], bannerX + 50 + 32 + 4, bannerY + 18 + 18, smallDigits, 7, 10, 20);
                    }

                    // Only the overview adds the experience bar, the element and stat panel and
                    // the three tabs.
                    if (subMode == 1) {
                        graphics.setColor(15971453);
                        graphics.fillRoundRect(bannerX, bannerY + 15 + 36, 30, 15, 4, 4);
                        graphics.setColor(13727013);
                        graphics.drawRoundRect(bannerX, bannerY + 15 + 36, 30, 15, 4, 4);
                        graphics.setColor(3749685);
                        graphics.fillRoundRect(bannerX + 50, bannerY + 17 + 36, 65, 12, 4, 4);
                        graphics.setColor(13727013);
                        graphics.drawRoundRect(bannerX + 50, bannerY + 17 + 36, 65, 12, 4, 4);
                        if (expIcon != null) {
                            graphics.drawImage(expIcon, bannerX + 4, bannerY + 53, 20);
                        }

                        // Shows progress within the current level. With stats[25] = 100,
                        // stats[2] = 300 and stats[1] = 150 the bar is 64 * 50 / 200 =
                        // 16 px. stats[2] must differ from stats[25].
                        int expWidth = 64 * (unit.stats[1] - unit.stats[25]) / (unit.stats[2] - unit.stats[25]);
                        graphics.setColor(16249252);
                        graphics.fillRect(bannerX + 51, bannerY + 18 + 36, expWidth, 5);
                        graphics.setColor(14338582);
                        graphics.fillRect(bannerX + 51, bannerY + 23 + 36, expWidth, 6);
                        // Shows the amount still needed to reach stats[2], e.g. 300 - 150 =
                        // 150.
                        TextUtil.drawNumber(graphics, unit.stats[2] - unit.stats[1], bannerX + 50 + 32, bannerY + 18 + 36, smallDigits, 7, 10, 17);
                        graphics.setColor(8830439);
                        // panelX is the stat panel's inset and columnGap the distance between its
                        // two columns of stats.
                        int panelX;
                        int columnGap;
                        if (screenWidth < 176) {
                            panelX = 2;
                            columnGap = 60;
                        } else {
                            panelX = 11;
                            columnGap = 76;
                        }

                        // Stat panel 51 px tall, spanning the width minus both insets.
                        graphics.fillRoundRect(panelX, bannerY + 68, screenWidth - panelX * 2, 51, 6, 6);
                        graphics.drawRoundRect(panelX, bannerY + 68, screenWidth - panelX * 2, 51, 6, 6);
                        boolean elementShown = false;
                        // Only positive entries of actionIds are drawn, with the index as the icon
                        // frame. The first goes at panelX + 8; every later one is drawn at the
                        // second position, 53 px further right, so at most two are seen apart.
                        for (int element = 0; unit.actionIds != null && element < unit.actionIds.length; element++) {
                            if (unit.actionIds[element] > 0) {
                                if (!elementShown) {
                                    TextUtil.drawFrame(graphics, attributeIcons, 14, 14, element, panelX + 8, bannerY + 70, 20, 0);
                                    TextUtil.drawNumber(graphics, unit.actionIds[element], panelX + 8 + attributeIcons.getWidth() / 4 + 5, bannerY + 71, bigDigits, 7, 11, 20);
                                    elementShown = true;
                                } else {
                                    TextUtil.drawFrame(graphics, attributeIcons, 14, 14, element, panelX + 8 + 53, bannerY + 70, 20, 0);
                                    TextUtil.drawNumber(graphics, unit.actionIds[element], panelX + 8 + attributeIcons.getWidth() / 4 + 53 + 5, bannerY + 71, bigDigits, 7, 11, 20);
                                }
                            }
                        }

                        if (buttonGlyphs != null) {
                            // Frames 2, 3, 6 and 5 label the four boxes whose numbers follow:
                            // stats[22] and stats[23] in the left column, stats[24] and stats[10]
                            // in the right.
                            TextUtil.drawFrame(graphics, buttonGlyphs, 24, 11, 2, panelX + 2, bannerY + 87, 20, 0);
                            TextUtil.drawFrame(graphics, buttonGlyphs, 24, 11, 3, panelX + 2, bannerY + 87 + 16, 20, 0);
                            TextUtil.drawFrame(graphics, buttonGlyphs, 24, 11, 6, panelX + 2 + columnGap, bannerY + 87, 20, 0);
                            TextUtil.drawFrame(graphics, buttonGlyphs, 24, 11, 5, panelX + 2 + columnGap, bannerY + 87 + 16, 20, 0);
                        }

                        graphics.setColor(12185077);
                        for (int row = 0; row < 2; row++) {
                            for (int column = 0; column < 2; column++) {
                                // row << 4 is row * 16, the pitch of the stat rows.
                                graphics.fillRoundRect(panelX + 27 + columnGap * column, bannerY + 86 + (row << 4), 35, 13, 4, 4);
                                graphics.drawRoundRect(panelX + 27 + columnGap * column, bannerY + 86 + (row << 4), 35, 13, 4, 4);
                            }
                        }

                        TextUtil.drawNumber(graphics, unit.stats[22], panelX + 31, bannerY + 88, smallDigits, 7, 10, 20);
                        TextUtil.drawNumber(graphics, unit.stats[23], panelX + 31, bannerY + 88 + 16, smallDigits, 7, 10, 20);
                        TextUtil.drawNumber(graphics, unit.stats[24], panelX + 31 + columnGap, bannerY + 88, smallDigits, 7, 10, 20);
                        TextUtil.drawNumber(graphics, unit.stats[10], panelX + 31 + columnGap, bannerY + 88 + 16, smallDigits, 7, 10, 20);
                        // Each tab is as wide as a two-glyph label plus 6, and the leftover width
                        // is split into four gaps. With a 24 px label, tabWidth is 30 and tabGap
                        // (176 - 90) / 4 = 21, putting tabs at x 21, 72 and 123.
                        int tabWidth = TextUtil.font.stringWidth("装备") + 6;
                        int tabHeight = TextUtil.lineHeight + 2;
                        int tabGap = (screenWidth - tabWidth * 3) / 4;
                        int tabOffsetY = 0;
                        // The compact layout lifts the tab row 11 px.
                        if (screenWidth < 176) {
                            tabOffsetY = -11;
                        } else {
                            tabOffsetY = 0;
                        }

                        byte tab;
                        for (tab = 0; tab < 3; tab++) {
                            graphics.setColor(1203078);
                            graphics.fillRoundRect(tabGap + (tabWidth + tabGap) * tab, bannerY + 134 + tabOffsetY, tabWidth, tabHeight, 4, 4);
                            graphics.drawRoundRect(tabGap + (tabWidth + tabGap) * tab, bannerY + 134 + tabOffsetY, tabWidth, tabHeight, 4, 4);
                            graphics.setColor(8105420);
                            graphics.fillRoundRect(tabGap + 1 + (tabWidth + tabGap) * tab, bannerY + 135 + tabOffsetY, tabWidth - 2, tabHeight - 2, 4, 4);
                            graphics.drawRoundRect(tabGap + 1 + (tabWidth + tabGap) * tab, bannerY + 135 + tabOffsetY, tabWidth - 2, tabHeight - 2, 4, 4);
                            // The active tab gets a different inner fill; its label is outlined
                            // and a selection frame is drawn around it below.
                            if (tab == activeTab) {
                                graphics.setColor(6679799);
                                graphics.fillRect(tabGap + 2 + (tabWidth + tabGap) * tab, bannerY + 136 + tabOffsetY, tabWidth - 3, tabHeight - 3);
                            } else {
                                graphics.setColor(4103679);
                                graphics.fillRect(tabGap + 2 + (tabWidth + tabGap) * tab, bannerY + 136 + tabOffsetY, tabWidth - 3, tabHeight - 3);
                            }
                        }

                        // The active tab's label is outlined and sits 1 px higher than the plain
                        // labels.
                        String[] tabLabels = { "装备", "加点", "技能" };
                        for (int label = 0; label < 3; label++) {
                            if (label == activeTab) {
                                TextUtil.drawOutlined(graphics, tabLabels[label], tabGap + (tabWidth + tabGap) * activeTab + tabWidth / 2, bannerY + 134 + tabOffsetY, 16777215, 16711680, 17);
                            } else {
                                graphics.setColor(0);
                                graphics.drawString(tabLabels[label], tabGap + (tabWidth + tabGap) * label + tabWidth / 2, bannerY + 135 + tabOffsetY, 17);
                            }
                        }

                        TextUtil.drawSelection(graphics, tabGap - 3 + (tabWidth + tabGap) * activeTab, bannerY + 131 + tabOffsetY, tabWidth, tabHeight + 2, true);
                    }

                    // Allocation view: bannerX and bannerY are overwritten with their own layout
                    // values, which only affect the drawing below; the next paint resets them at
                    // the top of mode 2.
                    if (subMode == 2) {
                        int columnWidth;
                        if (screenWidth < 176) {
                            bannerX = 4;
                            bannerY = 2;
                            columnWidth = 60;
                        } else {
                            bannerX = 12;
                            bannerY = 26;
                            columnWidth = 67;
                        }

                        graphics.setColor(8830439);
                        graphics.fillRoundRect(bannerX, bannerY + 70, screenWidth - 2 * bannerX, 72, 6, 6);
                        graphics.drawRoundRect(bannerX, bannerY + 70, screenWidth - 2 * bannerX, 72, 6, 6);
                        // barImage has two 75x12 rows; the row at y 12 is drawn while elements are
                        // assigned, the row at y 0 otherwise.
                        if (barImage != null) {
                            if (GameCanvas.instance.scene.allocatingElements) {
                                graphics.drawRegion(barImage, 0, 12, 75, 12, 0, bannerX + 3, bannerY + 56, 20);
                            } else {
                                graphics.drawRegion(barImage, 0, 0, 75, 12, 0, bannerX + 3, bannerY + 56, 20);
                            }
                        }

                        byte row;
                        if (GameCanvas.instance.scene.allocatingElements) {
                            // While elements are being assigned, the count beside the bar is
                            // elementsLeft instead of stats[15].
                            TextUtil.drawNumber(graphics, elementsLeft, bannerX + 3 + barImage.getWidth() + 6, bannerY + 57, bigDigits, 7, 11, 1, 0, 20);
                            graphics.setColor(12119541);
                            // The highlight row and the four element rows use fixed y values (103
                            // + 16 * row) rather than bannerY, so activeTab 0..3 lines up with
                            // them.
                            graphics.fillRoundRect(bannerX + 2, 103 + 16 * activeTab, 148, 14, 4, 4);
                            graphics.drawRoundRect(bannerX + 2, 103 + 16 * activeTab, 148, 14, 4, 4);
                            if (attributeIcons != null) {
                                for (row = 0; row < 4; row++) {
                                    // Each row takes the 14 px cell at row * 14 from
                                    // attributeIcons and shows heroElements[row] beside it, so
                                    // heroElements needs at least four entries.
                                    graphics.drawRegion(attributeIcons, 0 + row * 14, 0, 14, 14, 0, 30, 103 + row * 16, 20);
                                    // Anchor 3 (HCENTER | VCENTER) centres the two 9x9 autoImage
                                    // cells at x 96 and x 136, on either side of the count centred
                                    // at x 115.
                                    graphics.drawRegion(autoImage, 0, 9, 9, 9, 0, 96, 103 + row * 16, 3);
                                    graphics.drawRegion(autoImage, 0, 0, 9, 9, 0, 136, 103 + row * 16, 3);
                                    TextUtil.drawNumber(graphics, heroElements[row], 115, 103 + row * 16, bigDigits, 7, 10, 17);
                                }
                            }

                            graphics.setColor(551338);
                            // The hint switches to the finish prompt once every element point is
                            // assigned.
                            if (elementsLeft == 0) {
                                graphics.drawString("确定键完成加点", screenWidth / 2, screenHeight - 24, 17);
                            } else {
                                graphics.drawString("左右键分配元素点", screenWidth / 2, screenHeight - 24, 17);
                            }
                        } else {
                            // The plus and minus marker sits beside the activeTab row; without
                            // that image a plain bar marks the row.
                            if (plusMinusImage != null) {
                                graphics.drawImage(plusMinusImage, columnWidth + 54 + 28, 103 + 16 * activeTab + 4, 20);
                            } else {
                                // 绘制白色底图
                                graphics.setColor(16777215);
                                graphics.fillRect(bannerX + 4, bannerY + 77 + 16 * activeTab, screenWidth - 2 * (bannerX + 4), 13);
                            }

                            // stats[15] is the pool of free points that moveNext spends.
                            TextUtil.drawNumber(graphics, unit.stats[15], bannerX + 3 + barImage.getWidth() + 6, bannerY + 57, bigDigits, 7, 11, 1, 0, 20);
                            // The left column labels frames 2, 0, 3 and 6 with stats 22, 16, 23
                            // and 24; the right column frames 7, 8, 9 and 4 with stats 18, 20, 21
                            // and 19.
                            TextUtil.drawFrame(graphics, buttonGlyphs, 24, 11, 2, bannerX + 6, bannerY + 77, 20, 0);
                            TextUtil.drawFrame(graphics, buttonGlyphs, 24, 11, 0, bannerX + 6, bannerY + 77 + 16, 20, 0);
                            TextUtil.drawFrame(graphics, buttonGlyphs, 24, 11, 3, bannerX + 6, bannerY + 77 + 32, 20, 0);
                            TextUtil.drawFrame(graphics, buttonGlyphs, 24, 11, 6, bannerX + 6, bannerY + 77 + 48, 20, 0);
                            TextUtil.drawFrame(graphics, buttonGlyphs, 24, 11, 7, bannerX + 6 + columnWidth, bannerY + 77, 20, 0);
                            TextUtil.drawFrame(graphics, buttonGlyphs, 24, 11, 8, bannerX + 6 + columnWidth, bannerY + 77 + 16, 20, 0);
                            TextUtil.drawFrame(graphics, buttonGlyphs, 24, 11, 9, bannerX + 6 + columnWidth, bannerY + 77 + 32, 20, 0);
                            TextUtil.drawFrame(graphics, buttonGlyphs, 24, 11, 4, bannerX + 6 + columnWidth, bannerY + 77 + 48, 20, 0);
                            TextUtil.drawNumber(graphics, unit.stats[22], bannerX + 37, bannerY + 78, smallDigits, 7, 10, 20);
                            TextUtil.drawNumber(graphics, unit.stats[16], bannerX + 37, bannerY + 78 + 16, smallDigits, 7, 10, 20);
                            TextUtil.drawNumber(graphics, unit.stats[23], bannerX + 37, bannerY + 78 + 32, smallDigits, 7, 10, 20);
                            TextUtil.drawNumber(graphics, unit.stats[24], bannerX + 37, bannerY + 78 + 48, smallDigits, 7, 10, 20);
                            TextUtil.drawNumber(graphics, unit.stats[18], columnWidth + bannerX + 37, bannerY + 78, smallDigits, 7, 10, 20);
                            TextUtil.drawNumber(graphics, unit.stats[20], columnWidth + bannerX + 37, bannerY + 78 + 16, smallDigits, 7, 10, 20);
                            TextUtil.drawNumber(graphics, unit.stats[21], columnWidth + bannerX + 37, bannerY + 78 + 32, smallDigits, 7, 10, 20);
                            TextUtil.drawNumber(graphics, unit.stats[19], columnWidth + bannerX + 37, bannerY + 78 + 48, smallDigits, 7, 10, 20);
                            // A pending value is shown only when positive, as an addDelImage
                            // marker plus a red number; anchor 36 (BOTTOM | LEFT) puts both with
                            // their bottom at the row's y. Right-column rows show strength,
                            // stamina, intellect and agility; left-column rows show the attack,
                            // HP, MP and evasion previews.
                            if (unit.addedStrength > 0) {
                                TextUtil.drawFrame(graphics, addDelImage, 7, 7, 0, columnWidth + bannerX + 35 + 14, bannerY + 78, 36, 0);
                                TextUtil.drawNumber(graphics, unit.addedStrength, columnWidth + bannerX + 35 + 14 + 7 + 1, bannerY + 78, redNumberImage, 6, 7, 36);
                            }

                            if (unit.addedStamina > 0) {
                                TextUtil.drawFrame(graphics, addDelImage, 7, 7, 0, columnWidth + bannerX + 35 + 14, bannerY + 78 + 16, 36, 0);
                                TextUtil.drawNumber(graphics, unit.addedStamina, columnWidth + bannerX + 35 + 14 + 7 + 1, bannerY + 78 + 16, redNumberImage, 6, 7, 36);
                            }

                            if (unit.addedIntellect > 0) {
                                TextUtil.drawFrame(graphics, addDelImage, 7, 7, 0, columnWidth + bannerX + 35 + 14, bannerY + 78 + 32, 36, 0);
                                TextUtil.drawNumber(graphics, unit.addedIntellect, columnWidth + bannerX + 35 + 14 + 7 + 1, bannerY + 78 + 32, redNumberImage, 6, 7, 36);
                            }

                            if (unit.addedAgility > 0) {
                                TextUtil.drawFrame(graphics, addDelImage, 7, 7, 0, columnWidth + bannerX + 35 + 14, bannerY + 78 + 48, 36, 0);
                                TextUtil.drawNumber(graphics, unit.addedAgility, columnWidth + bannerX + 35 + 14 + 7 + 1, bannerY + 78 + 48, redNumberImage, 6, 7, 36);
                            }

                            if (unit.addedAttack > 0) {
                                TextUtil.drawFrame(graphics, addDelImage, 7, 7, 0, bannerX + 35 + 14, bannerY + 78, 36, 0);
                                TextUtil.drawNumber(graphics, unit.addedAttack, bannerX + 35 + 14 + 7 + 1, bannerY + 78, redNumberImage, 6, 7, 36);
                            }

                            if (unit.addedHp > 0) {
                                TextUtil.drawFrame(graphics, addDelImage, 7, 7, 0, bannerX + 35 + 14, bannerY + 78 + 16, 36, 0);
                                TextUtil.drawNumber(graphics, unit.addedHp, bannerX + 35 + 14 + 7 + 1, bannerY + 78 + 16, redNumberImage, 6, 7, 36);
                            }

                            if (unit.addedMp > 0) {
                                TextUtil.drawFrame(graphics, addDelImage, 7, 7, 0, bannerX + 35 + 14, bannerY + 78 + 32, 36, 0);
                                TextUtil.drawNumber(graphics, unit.addedMp, bannerX + 35 + 14 + 7 + 1, bannerY + 78 + 32, redNumberImage, 6, 7, 36);
                            }

                            if (unit.addedEvasion > 0) {
                                TextUtil.drawFrame(graphics, addDelImage, 7, 7, 0, bannerX + 35 + 14, bannerY + 78 + 48, 36, 0);
                                TextUtil.drawNumber(graphics, unit.addedEvasion, bannerX + 35 + 14 + 7 + 1, bannerY + 78 + 48, redNumberImage, 6, 7, 36);
                            }
                        }
                    }

                    // The item panel and skill list are drawn after the header, on top of it.
                    if (subMode == 8 || subMode == 9) {
                        drawEquipPanel(graphics, unit);
                    } else if (subMode == 15) {
                        drawSkillList(graphics, unit.skills);
                    }
                    break;
                }
                case 3:
                    drawPetList(graphics, pets);
                    break;
                case 4:
                    drawBag(graphics);
                    break;
                case 5: {
                    // Mode 5 draws the hero followed by each pet in the same three-box list as the
                    // pet screen.
                    int top = 33;
                    int left = 19;
                    int boxWidth = 138;
                    if (GameConfig2.screenSize[0] < 176) {
                        left = 2;
                        top = 4;
                        boxWidth = 124;
                    }
                    if (pets != null) {
                        // targetCount holds the entry count: the hero plus each
                        // pet, so 4 pets give 5 rows.
                        targetCount = 1 + pets.length;
                    } else {
                        targetCount = 1;
                    }

                    // Three background boxes are drawn even when fewer entries exist.
                    for (int slot = 0; slot < 3; slot++) {
                        graphics.setColor(8830439);
                        graphics.fillRoundRect(left, top + slot * 43, boxWidth, 40, 4, 4);
                        graphics.drawRoundRect(left, top + slot * 43, boxWidth, 40, 4, 4);
                    }

                    for (int row = 0; row < visibleRows; row++) {
                        // Rows past the last entry stay empty.
                        if (row + scrollOffset < targetCount) {
//                        节点框绘制
                            if (row == selectedRow) {
                                graphics.setColor(16777215);
                                graphics.fillRoundRect(left, top + 43 * selectedRow, boxWidth, 40, 4, 4);
                                graphics.drawRoundRect(left, top + 43 * selectedRow, boxWidth, 40, 4, 4);
                            }
//                        宠物名称
                            graphics.setColor(346509);
                            // With a non-negative scrollOffset only row 0 reaches here, so the
                            // hero needs no row * 43 offset.
                            if (row + scrollOffset == 0) {
                                graphics.drawString(heroes[0].name, left + 2, top + 2, 20);
                                boolean elementShown = false;

                                int element;
                                // The hero's element values come from actionIds and are laid out
                                // like the pet elements beside the name.
                                for (element = 0; element < heroes[0].actionIds.length; element++) {
                                    if (heroes[0].actionIds[element] > 0) {
                                        if (!elementShown) {
                                            TextUtil.drawFrame(graphics, attributeIcons, 14, 14, element, left + 4 * TextUtil.font.stringWidth("宠") + 7, top + 2, 20, 0);
                                            TextUtil.drawNumber(graphics, heroes[0].actionIds[element], left + 4 * TextUtil.font.stringWidth("宠") + 7 + attributeIcons.getWidth() / 4 + 2, top + 2, bigDigits, 7, 11, 20);
                                            elementShown = true;
                                        } else {
                                            TextUtil.drawFrame(graphics, attributeIcons, 14, 14, element, left + 4 * TextUtil.font.stringWidth("宠") + 7 + attributeIcons.getWidth() / 4 + 2 + 7 + 3, top + 2, 20, 0);
                                            TextUtil.drawNumber(graphics, heroes[0].actionIds[element], left + 4 * TextUtil.font.stringWidth("宠") + 7 + attributeIcons.getWidth() / 4 + 2 + 7 + 3 + attributeIcons.getWidth() / 4 + 2, top + 2, bigDigits, 7, 11, 20);
                                        }
                                    }
                                }

                                // Second line: the level image and stats[0], then the 24x11 label
                                // and stats[3] over stats[16].
                                graphics.drawImage(levelImage, left + 2, top + 2 + TextUtil.lineHeight + 1, 20);
                                TextUtil.drawNumber(graphics, heroes[0].stats[0], left + 2 + levelImage.getWidth() + 5, top + 2 + TextUtil.lineHeight + 1, bigDigits, 7, 11, 20);
                                TextUtil.drawFrame(graphics, buttonGlyphs, 24, 11, 0, left + 2 + levelImage.getWidth() + 5 + 24, top + 2 + TextUtil.lineHeight + 1, 20, 0);
                                // stats[3] is right-aligned to end just left of the divider glyph,
                                // and stats[16] starts 9 px after it.
                                TextUtil.drawNumber(graphics, heroes[0].stats[3], left + levelImage.getWidth() + 5 + 72 + 1, top + 2 + TextUtil.lineHeight + 2, smallDigits, 7, 10, 24);
                                graphics.drawRegion(smallDigits, 70, 0, 5, 10, 0, left + 2 + levelImage.getWidth() + 5 + 72 + 2, top + 2 + TextUtil.lineHeight + 2, 20);
                                TextUtil.drawNumber(graphics, heroes[0].stats[16], left + 2 + levelImage.getWidth() + 5 + 72 + 2 + 9, top + 2 + TextUtil.lineHeight + 2, smallDigits, 7, 10, 20);
                            } else {
                                // Entries after the hero are shifted by one: list row 1 is
                                // pets[0].
                                graphics.drawString(pets[row + scrollOffset - 1].name, left + 2, top + 2 + row * 43, 20);
                                boolean elementShown = false;

                                int element;
                                for (element = 0; element < pets[row + scrollOffset - 1].elements.length; element++) {
                                    if (pets[row + scrollOffset - 1].elements[element] > 0) {
                                        if (!elementShown) {
                                            TextUtil.drawFrame(graphics, attributeIcons, 14, 14, element, left + 4 * TextUtil.font.stringWidth("宠") + 7, top + 2 + row * 43, 20, 0);
                                            TextUtil.drawNumber(graphics, pets[row + scrollOffset - 1].elements[element], left + 4 * TextUtil.font.stringWidth("宠") + 7 + attributeIcons.getWidth() / 4 + 2, top + 2 + row * 43, bigDigits, 7, 11, 20);
                                            elementShown = true;
                                        } else {
                                            TextUtil.drawFrame(graphics, attributeIcons, 14, 14, element, left + 4 * TextUtil.font.stringWidth("宠") + 7 + attributeIcons.getWidth() / 4 + 2 + 7 + 3, top + 2 + row * 43, 20, 0);
                                            TextUtil.drawNumber(graphics, pets[row + scrollOffset - 1].elements[element], left + 4 * TextUtil.font.stringWidth("宠") + 7 + attributeIcons.getWidth() / 4 + 2 + 7 + 3 + attributeIcons.getWidth() / 4 + 2, top + 2 + row * 43, bigDigits, 7, 11, 20);
                                        }
                                    }
                                }

                                graphics.drawImage(levelImage, left + 2, top + 2 + TextUtil.lineHeight + 1 + row * 43, 20);
                                TextUtil.drawNumber(graphics, pets[row + scrollOffset - 1].points[0], left + 2 + levelImage.getWidth() + 5, top + 2 + TextUtil.lineHeight + 1 + row * 43, bigDigits, 7, 11, 20);
                                TextUtil.drawFrame(graphics, buttonGlyphs, 24, 11, 0, left + 2 + levelImage.getWidth() + 5 + 24, top + 2 + TextUtil.lineHeight + 1 + row * 43, 20, 0);
                                TextUtil.drawNumber(graphics, pets[row + scrollOffset - 1].points[1], left + levelImage.getWidth() + 5 + 72 + 1, top + 2 + TextUtil.lineHeight + 2 + row * 43, smallDigits, 7, 10, 24);
                                graphics.drawRegion(smallDigits, 70, 0, 5, 10, 0, left + 2 + levelImage.getWidth() + 5 + 72 + 2, top + 2 + TextUtil.lineHeight + 2 + row * 43, 20);
                                TextUtil.drawNumber(graphics, pets[row + scrollOffset - 1].points[2], left + 2 + levelImage.getWidth() + 5 + 72 + 2 + 9, top + 2 + TextUtil.lineHeight + 2 + row * 43, smallDigits, 7, 10, 20);
                            }
                        }

                        // The selection frame follows selectedRow, not row, so it is redrawn at
                        // the same place on each pass of the loop.
                        TextUtil.drawSelection(graphics, left - 3, top - 5 + 43 * selectedRow, boxWidth, 40, true);
                    }
                    break;
                }
                case 6:
                    if (subScreenMode == 0) {
                        // Vertically centres the menu; with 3 items and a 16 px font, (208 - 20 -
                        // 48) / 2 = 70.
                        short top = (short) ((screenHeight - 20 - menuItems.length * TextUtil.font.getHeight()) / 2);
                        for (int item = 0; menuItems != null && item < menuItems.length; item++) {
                            if (item == selectedButton) {
                                TextUtil.drawOutlined(graphics, menuItems[item], screenWidth / 2, top + item * TextUtil.font.getHeight(), 16711680, 16777215, 17);
                            } else {
                                graphics.setColor(0);
                                graphics.drawString(menuItems[item], screenWidth / 2, top + item * TextUtil.font.getHeight(), 17);
                            }

                            // When music is allowed, the on or off word is drawn on the second
                            // row, after the width of a three-glyph label.
                            if (GameConfig2.allowMusic) {
                                graphics.setColor(0);
                                graphics.drawString(GameConfig2.playMusic ? "开" : "关", screenWidth / 2 + TextUtil.font.stringWidth("声音开"), top + 1 * TextUtil.font.getHeight(), 17);
                            }
                        }
                    } else if (subScreenMode == 3) {
                        int marginX;
                        int top;
                        int rowHeight;
                        if (screenWidth < 176) {
                            marginX = 5;
                            top = 5;
                            rowHeight = 55;
                        } else {
                            marginX = 12;
                            top = 20;
                            rowHeight = 65;
                        }

                        graphics.setColor(0);
                        graphics.drawString("选择存档", screenWidth >> 1, top, 17);
                        int boxWidth = screenWidth - marginX * 2;
                        // One box per storage slot, rowHeight apart; the saveSlot box gets a
                        // different fill and the selection frame.
                        for (int slot = 0; slot < GameConfig2.rmsCount; slot++) {
                            if (saveSlot == slot) {
                                graphics.setColor(8830439);
                                graphics.fillRect(marginX, top + 20 + saveSlot * rowHeight, boxWidth, rowHeight - 5);
                                TextUtil.drawSelection(graphics, marginX - 3, top + 17 + saveSlot * rowHeight, boxWidth, rowHeight - 5, true);
                            } else {
                                graphics.setColor(12119541);
                                graphics.fillRect(marginX, top + 20 + slot * rowHeight, boxWidth, rowHeight - 5);
                            }
                        }

                        for (int slot = 0; slot < GameConfig2.rmsCount; slot++) {
                            graphics.setColor(0);
                            // When GameSaveData.slotFlag is set, a used slot shows the saved name
                            // and level over the saved time; otherwise each slot shows only its
                            // label.
                            if (GameSaveData.slotFlag) {
                                if (GameSaveData.slotUsed[slot] == 1) {
                                    String summary = GameSaveData.slotNames[slot] + " 等级 " + GameSaveData.slotLevels[slot];
                                    // The time parts are joined as plain numbers, without zero
                                    // padding.
                                    String savedAt = GameSaveData.slotMonths[slot] + "/" + GameSaveData.slotDays[slot] + " " + GameSaveData.slotHours[slot] + ":" + GameSaveData.slotMinutes[slot] + ":" + GameSaveData.slotSeconds[slot];
                                    graphics.drawString(summary, screenWidth / 2, top + 28 + slot * rowHeight, 17);
                                    graphics.drawString(savedAt, screenWidth / 2, top + 28 + slot * rowHeight + TextUtil.lineHeight, 17);
                                } else {
                                    // Unused slots show only their number, counting from 1.
                                    graphics.drawString("存档" + (slot + 1) + ":", screenWidth >> 1, top + 20 + slot * rowHeight + 3, 17);
                                    graphics.drawString("", screenWidth >> 1, top + 20 + slot * rowHeight + 3 + TextUtil.lineHeight, 17);
                                }
                            } else {
                                graphics.drawString("存档" + (slot + 1) + ":", screenWidth >> 1, top + 20 + slot * rowHeight + 3, 17);
                                graphics.drawString("", 16, top + 20 + slot * rowHeight + 3 + TextUtil.lineHeight, 17);
                            }
                        }

                        // saveFrames counts paints, not time. It drops by one per frame while
                        // showSaveNotice is set, and the message switches once it falls to 4.
                        if (saveFrames > 0 && showSaveNotice) {
                            graphics.setColor(16564805);
                            graphics.fillRect(23, screenHeight / 2 - TextUtil.lineHeight / 2 - 3, screenWidth - 46, TextUtil.lineHeight + 6);
                            graphics.setColor(16773845);
                            graphics.fillRect(23, screenHeight / 2 - TextUtil.lineHeight / 2 - 5, screenWidth - 46, 1);
                            graphics.fillRect(23, screenHeight / 2 + TextUtil.lineHeight / 2 + 4, screenWidth - 46, 1);
                            graphics.setColor(15699236);
                            graphics.fillRect(23, screenHeight / 2 - TextUtil.lineHeight / 2 - 6, screenWidth - 46, 1);
                            graphics.fillRect(23, screenHeight / 2 - TextUtil.lineHeight / 2 - 4, screenWidth - 46, 1);
                            graphics.fillRect(23, screenHeight / 2 + TextUtil.lineHeight / 2 + 3, screenWidth - 46, 1);
                            graphics.fillRect(23, screenHeight / 2 + TextUtil.lineHeight / 2 + 5, screenWidth - 46, 1);
                            graphics.setColor(0);
                            // Values above 4 before the decrement draw the saving text; values at
                            // or below 4 after it draw the saved text.
                            if (saveFrames > 4) {
                                graphics.drawString("储存中", screenWidth / 2, screenHeight / 2 - TextUtil.lineHeight / 2, 17);
                            }

                            --saveFrames;
                            if (saveFrames <= 4) {
                                graphics.drawString("储存完毕", screenWidth / 2, screenHeight / 2 - TextUtil.lineHeight / 2, 17);
                            }
                            // Once the countdown reaches 0 the banner is switched off.
                            if (saveFrames <= 0) {
                                showSaveNotice = false;
                            }
                        }
                    } else if (subScreenMode == 4) {
                        graphics.setColor(0);
                        int lineHeight = TextUtil.lineHeight + 1;
                        // Counts the lines that fit between the top border and the bottom 35 px.
                        // With lineHeight 16 that is (208 - 35) / 17 = 10 lines, a 170 px clip.
                        int visibleLines = (screenHeight - 35) / (TextUtil.lineHeight + 1);

                        // The clip keeps scrolled help lines inside the text area that starts at y
                        // 15.
                        graphics.setClip(0, 15, screenWidth, visibleLines * (TextUtil.lineHeight + 1));
                        for (int line = 0; helpLines != null && line < helpLines.length; line++) {
                            // helpScroll is the vertical scroll offset in pixels, added to every
                            // line.
                            graphics.drawString(helpLines[line], 16, 15 + helpScroll + lineHeight * line, 20);
                        }

                        // The origin is still translated, so -offsetX, -offsetY restores a clip
                        // covering the whole device screen.
                        graphics.setClip(-offsetX, -offsetY, GameConfig2.screenSize[0], GameConfig2.screenSize[1]);
                    }
                    break;
                case 7:
                    drawShop(graphics);
                    break;
                case 8:
                    drawTaskPanel(graphics);
                    break;
                case 9:
                    drawFusionPanel(graphics);
                    break;
                case 10:
                    drawSkillShop(graphics, GameSaveData.pets);
                    break;
            }
        }

        // hintTimer counts paints: setPrompt(text, 8) keeps the box up for 8 frames.
        if (canAdvance && hintTimer > 0) {
            if (hintText != null && !hintText.equals("")) {
                // The box height follows the wrapped line count, lines * lineHeight + 10, centred
                // on the middle of the screen.
                String[] lines = TextUtil.wrapText(hintText, screenWidth - 32);
                graphics.setColor(11983606);
                graphics.fillRoundRect(12, screenHeight / 2 - lines.length * TextUtil.lineHeight / 2 - 5, screenWidth - 24, lines.length * TextUtil.lineHeight + 10, 6, 6);
                graphics.setColor(551338);
                graphics.drawRoundRect(12, screenHeight / 2 - lines.length * TextUtil.lineHeight / 2 - 5, screenWidth - 24, lines.length * TextUtil.lineHeight + 10, 6, 6);
                graphics.setColor(2207479);
                graphics.fillRoundRect(14, screenHeight / 2 - lines.length * TextUtil.lineHeight / 2 - 3, screenWidth - 28, lines.length * TextUtil.lineHeight + 6, 4, 4);
                graphics.drawRoundRect(14, screenHeight / 2 - lines.length * TextUtil.lineHeight / 2 - 3, screenWidth - 28, lines.length * TextUtil.lineHeight + 6, 4, 4);

                for (int line = 0; line < lines.length; line++) {
                    graphics.setColor(0);
                    graphics.drawString(lines[line], screenWidth >> 1, screenHeight / 2 - lines.length * TextUtil.lineHeight / 2 + line * TextUtil.lineHeight, 17);
                }
            }

            hintTimer = (short) (hintTimer - 1);
        }
        // Undoes the centring before the overlay, so GraphicsHelper.paint draws in device coordinates and
        // the next paint starts from an untranslated origin.
        graphics.translate(-offsetX, -offsetY);
        GraphicsHelper.paint(graphics);
    }

    /**
     * Shows text in the centred prompt box for timer paints; paint counts the timer down.
     */
    public final void setPrompt(String text, short timer) {
        this.hintText = text;
        this.hintTimer = timer;
        this.canAdvance = true;
    }
    /**
     * Draws the pet screen by subMode: the three-row list with its overlays for 3, 4, 11, 12 and
     * 16, the status card for 10, and skillEntries for 13. A null entries array shows only the
     * no-pets message.
     */
    private void drawPetList(Graphics graphics, LevelBuffer[] entries) {
        int listX;
        int listY;
        int listWidth;
        // listX, listY and listWidth place the list; the compact values fit a narrower screen.
        if (screenWidth < 176){
            listX = 10;
            listY = 8;
            listWidth = 113;
        }else{
            listX = 27;
            listY = 33;
            listWidth = 138;
        }

        if (entries == null) {
            graphics.setColor(0x000000);
            graphics.drawString("没有任何宠物", screenWidth / 2, 80, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(0x0869AA);
            graphics.drawString("任意键返回", screenWidth / 2, 80 + TextUtil.lineHeight + 5, Graphics.HCENTER | Graphics.TOP);
        } else {
            if (subMode == 3 || subMode == 4 || subMode == 11 || subMode == 16 || subMode == 12) {
                // The three row boxes are drawn even for fewer pets.
                for (int j = 0; j < 3; j++) {
                    graphics.setColor(0x86BDE7);
                    graphics.fillRoundRect(listX, listY + j * 43, listWidth, 40, 4, 4);
                    graphics.drawRoundRect(listX, listY + j * 43, listWidth, 40, 4, 4);
                }

                for (int j = 0; j < visibleRows; j++) {
                    // Rows past the last pet are left empty.
                    if (j + scrollOffset < entries.length) {
                        if (j == selectedRow) {
                            graphics.setColor(0xffffff);
                            graphics.fillRoundRect(listX, listY + 43 * selectedRow, listWidth, 40, 4, 4);
                            graphics.drawRoundRect(listX, listY + 43 * selectedRow, listWidth, 40, 4, 4);
                        }
                        

                        graphics.setColor(0x05498D); 
                        // Names are left-aligned 2 px inside the box.
                        graphics.drawString(entries[j + scrollOffset].name, listX + 2, listY + 2 + j * 43, (Graphics.LEFT | Graphics.TOP));
                        // x position of the party marker, depends on the layout
                        int iconX;
                        if(screenWidth < 176){
                            int iconsDrawn = 0;
                            // The elements index i selects the icon frame. The first positive value
                            // goes in the first slot and every later positive value in the second
                            // slot. A number sits a quarter of the icon sheet width plus 2 px
                            // right of its icon.
                            for (int i = 0; i < entries[j + scrollOffset].elements.length; i++) {
                                if (entries[j + scrollOffset].elements[i] > 0) {
                                    if (iconsDrawn == 0) {
                                        TextUtil.drawFrame(graphics, attributeIcons, 14, 14, i, listX + 2, listY + 2 + TextUtil.lineHeight + 1 + j * 43, (Graphics.LEFT | Graphics.TOP), 0);
                                        TextUtil.drawNumber(graphics, entries[j + scrollOffset].elements[i], listX + 2 + attributeIcons.getWidth() / 4 + 2, listY + 2 + TextUtil.lineHeight + 1 + j * 43, bigDigits, 7, 11, (Graphics.LEFT | Graphics.TOP));
                                        iconsDrawn = 1;
                                    } else {
                                        TextUtil.drawFrame(graphics, attributeIcons, 14, 14, i, listX + 2 + attributeIcons.getWidth() / 4 + 2 + 14 + 3, listY + 2 + TextUtil.lineHeight + 1 + j * 43, (Graphics.LEFT | Graphics.TOP), 0);
                                        TextUtil.drawNumber(graphics, entries[j + scrollOffset].elements[i], listX + 2 + attributeIcons.getWidth() / 4 + 2 + 14 + 3 + attributeIcons.getWidth() / 4 + 2, listY + 2 + TextUtil.lineHeight + 1 + j * 43, bigDigits, 7, 11, (Graphics.LEFT | Graphics.TOP));
                                    }
                                }
                            }
                            // In the compact layout the level image and points[0] share the name
                            // line, four "宠" widths plus 7 px in. In the wide layout the attributes
                            // take that spot and the level image moves to the second line.
                            graphics.drawImage(levelImage, listX + 4 * TextUtil.font.stringWidth("宠") + 7, listY + 2 + j * 43, (Graphics.LEFT | Graphics.TOP));
                            TextUtil.drawNumber(graphics, entries[j + scrollOffset].points[0], listX + 4 * TextUtil.font.stringWidth("宠") + 7 + levelImage.getWidth() + 5, listY + 2 + j * 43, bigDigits, 7, 11, (Graphics.LEFT | Graphics.TOP));
                            // The party marker x is absolute, not relative to listX: 2 in the
                            // compact layout and 12 in the wide one.
                            iconX = 2;
                        }else{
                            // The wide layout draws element icons on the name line, and the level,
                            // frame 0 label and points[1] / points[2] fraction on the second line.
                            int iconsDrawn = 0;
                            for (int i = 0; i < entries[j + scrollOffset].elements.length; i++) {
                                if (entries[j + scrollOffset].elements[i] > 0) {
                                    if (iconsDrawn == 0) {
                                        TextUtil.drawFrame(graphics, attributeIcons, 14, 14, i, listX + 4 * TextUtil.font.stringWidth("宠") + 7, listY + 2 + j * 43, (Graphics.LEFT | Graphics.TOP), 0);
                                        TextUtil.drawNumber(graphics, entries[j + scrollOffset].elements[i], listX + 4 * TextUtil.font.stringWidth("宠") + 7 + attributeIcons.getWidth() / 4 + 2, listY + 2 + j * 43, bigDigits, 7, 11, (Graphics.LEFT | Graphics.TOP));
                                        iconsDrawn = 1;
                                    } else {
                                        TextUtil.drawFrame(graphics, attributeIcons, 14, 14, i, listX + 4 * TextUtil.font.stringWidth("宠") + 7 + attributeIcons.getWidth() / 4 + 2 + 14 + 3, listY + 2 + j * 43, (Graphics.LEFT | Graphics.TOP), 0);
                                        TextUtil.drawNumber(graphics, entries[j + scrollOffset].elements[i], listX + 4 * TextUtil.font.stringWidth("宠") + 7 + attributeIcons.getWidth() / 4 + 2 + 14 + 3 + attributeIcons.getWidth() / 4 + 2, listY + 2 + j * 43, bigDigits, 7, 11, (Graphics.LEFT | Graphics.TOP));
                                    }
                                }
                                
                            }
                            graphics.drawImage(levelImage, listX + 2, listY + 2 + TextUtil.lineHeight + 1 + j * 43, (Graphics.LEFT | Graphics.TOP));
                            TextUtil.drawNumber(graphics, entries[j + scrollOffset].points[0], listX + 2 + levelImage.getWidth() + 5, listY + 2 + TextUtil.lineHeight + 1 + j * 43, bigDigits, 7, 11, (Graphics.LEFT | Graphics.TOP));
                            TextUtil.drawFrame(graphics, buttonGlyphs, 24, 11, 0, listX + 2 + levelImage.getWidth() + 5 + 24, listY + 2 + TextUtil.lineHeight + 1 + j * 43, (Graphics.LEFT | Graphics.TOP), 0);
                            // points[1] is right-aligned to end at this x. The 5x10 region at x 70
                            // of smallDigits follows it, and points[2] starts 7 px later.
                            TextUtil.drawNumber(graphics, entries[j + scrollOffset].points[1], listX + levelImage.getWidth() + 5 + 72 + 2, listY + 2 + TextUtil.lineHeight + 2 + j * 43, smallDigits, 7, 10, (Graphics.RIGHT | Graphics.TOP));
                            graphics.drawRegion(smallDigits, 70, 0, 5, 10, 0, listX + 2 + levelImage.getWidth() + 5 + 72 + 2, listY + 2 + TextUtil.lineHeight + 2 + j * 43, (Graphics.LEFT | Graphics.TOP));
                            TextUtil.drawNumber(graphics, entries[j + scrollOffset].points[2], listX + 2 + levelImage.getWidth() + 5 + 72 + 2 + 7, listY + 2 + TextUtil.lineHeight + 2 + j * 43, smallDigits, 7, 10, (Graphics.LEFT | Graphics.TOP));
                            iconX = 12;
                            graphics.setColor(0x0869AA);                   
                            // The count is measured against GameSaveData.maxPets, bottom-centred
                            // 16 px above the screen bottom. It is drawn once per visible row at
                            // the same position.
                            graphics.drawString("携带数 " + entries.length + "/" + GameSaveData.maxPets, screenWidth / 2, screenHeight - 16, Graphics.HCENTER | Graphics.BOTTOM);
                        }

                        // partyIcon may be null, and then no marker is drawn. It holds 12x22
                        // frames: frame 0 for pets in the party and frame 1 for the rest.
                        if (partyIcon != null) {
                            if (entries[j + scrollOffset].inParty) {
                                TextUtil.drawFrame(graphics, partyIcon, 12, 22, 0, iconX, listY + 7 + j * 43, (Graphics.LEFT | Graphics.TOP), 0);
                            } else {
                                TextUtil.drawFrame(graphics, partyIcon, 12, 22, 1, iconX, listY + 7 + j * 43, (Graphics.LEFT | Graphics.TOP), 0);
                            }
                        }
                        
                    }
                }
                
                
                if (subMode == 11) {
                    // Message popup: description is wrapped into the box and an exit hint is drawn
                    // on the third line.
                    drawPanel(graphics, 20, 57, screenWidth - 40, 3 * TextUtil.lineHeight + 14);
                    if (description != null) {
                        String[] lines = TextUtil.wrapText(description, screenWidth - 50);
                        for (int j = 0; j < lines.length; j++) {
                            graphics.setColor(0x000000);
                            graphics.drawString(lines[j], screenWidth / 2, 64 + j * TextUtil.lineHeight, (Graphics.HCENTER | Graphics.TOP));
                        }
                        graphics.setColor(0xff0000);
                        // The exit hint always sits on the third line of the box.
                        graphics.drawString("任意键退出", screenWidth / 2, 64 + 2 * TextUtil.lineHeight, (Graphics.HCENTER | Graphics.TOP));
                    }
                    
                } else if (subMode == 3) {
                    // The up arrow shows when the list is scrolled; the down arrow shows while the
                    // selection is not the last pet, placed below the third box at listY + 129 (3
                    // * 43).
                    if (scrollOffset > 0) {
                        TextUtil.drawFrame(graphics, arrowImage, 10, 7, 0, screenWidth / 2, listY - 4 - arrowOffset, (Graphics.HCENTER | Graphics.BOTTOM), 0);
                    }
                    if (selectedRow + scrollOffset < entries.length - 1) {
                        TextUtil.drawFrame(graphics, arrowImage, 10, 7, 1, screenWidth / 2, listY + 129 + arrowOffset, (Graphics.HCENTER | Graphics.TOP), 0);
                    }
                    
                } else if (subMode == 4) {
                    int x;
                    int y;
                    if (screenWidth < 176) {
                        x = 30;
                        y = 20;
                    } else {
                        x = 51;
                        y = 47;
                    }

                    // The menu box is five lines tall, one per option, and as wide as the screen
                    // minus twice x.
                    graphics.setColor(0x21AEF7);
                    graphics.fillRoundRect(x, y, screenWidth - x * 2, 5 * TextUtil.lineHeight + 4, 6, 6);
                    graphics.setColor(0x0869AA);
                    graphics.drawRoundRect(x, y, screenWidth - x * 2, 5 * TextUtil.lineHeight + 4, 6, 6);
                    graphics.setColor(0x21AEF7);
                    graphics.fillRoundRect(x + 1, y + 1, screenWidth - x  * 2 - 2, 5 * TextUtil.lineHeight + 2, 6, 6);
                    graphics.setColor(0xB6DAF6);
                    graphics.drawRoundRect(x + 1, y + 1, screenWidth - x * 2 - 2, 5 * TextUtil.lineHeight + 2, 6, 6);
                    
                    // The two option lists differ only in the third entry, and pets in the party use
                    // restOptions. petAction is read only when it matches j, so a value outside 0..4
                    // highlights nothing rather than failing.
                    String[] joinOptions = {"属性", "技能", "参战", "抛弃", "改名"};
                    String[] restOptions = {"属性", "技能", "休息", "抛弃", "改名"};
                    // The option set depends on whether the selected pet is in the party.
                    if (entries[selectedRow + scrollOffset].inParty) {
                        for (int j = 0; j < 5; j++) {
                            if (j == petAction) {
                                graphics.setColor(0xF6FF00);
                                TextUtil.drawOutlined(graphics, restOptions[petAction], screenWidth / 2, y + 2 + TextUtil.lineHeight * petAction, 0xff0000, 0xffffff, (Graphics.HCENTER | Graphics.TOP));
                            }else{
                                graphics.setColor(0x2B3D5F);
                                graphics.drawString(restOptions[j],  screenWidth / 2, y + 2 + TextUtil.lineHeight * j, (Graphics.HCENTER | Graphics.TOP));
                            }
                        }
                    }else{
                        for (int j = 0; j < 5; j++) {
                            if (j == petAction) {
                                graphics.setColor(0xF6FF00);
                                TextUtil.drawOutlined(graphics, joinOptions[petAction], screenWidth / 2, y + 2 + TextUtil.lineHeight * petAction, 0xff0000, 0xffffff, (Graphics.HCENTER | Graphics.TOP));
                            }else{
                                graphics.setColor(0x2B3D5F);
                                graphics.drawString(joinOptions[j],  screenWidth / 2, y + 2 + TextUtil.lineHeight * j, (Graphics.HCENTER | Graphics.TOP));
                            }
                        }
                    }
                } else if (subMode == 11) {
                    drawPanel(graphics, 20, 57, screenWidth - 40, 3 * TextUtil.lineHeight + 14);
                    if (description != null) {
                        String[] lines = TextUtil.wrapText(description, screenWidth - 50);
                        for (int j = 0; j < lines.length; j++) {
                            graphics.setColor(0x000000);
                            graphics.drawString(lines[j], screenWidth / 2, 64 + j * TextUtil.lineHeight, (Graphics.HCENTER | Graphics.TOP));
                        }
                        graphics.setColor(0xff0000);
                        graphics.drawString("任意键退出", screenWidth / 2, 64 + 2 * TextUtil.lineHeight, (Graphics.HCENTER | Graphics.TOP));
                    }
                    
                } else if (subMode == 16) {
                    // Rename prompt: the new name is outlined between the question and the yes and
                    // no labels.
                    drawPanel(graphics, 20, 57, screenWidth - 40, 3 * TextUtil.lineHeight + 14);
                    graphics.setColor(0x000000);
                    graphics.drawString("宠物名字?", screenWidth / 2, 64, Graphics.HCENTER | Graphics.TOP);
                    // on these phone models the yes/no labels swap sides
                    if (!(GameConfig2.model.equals("E2") || GameConfig2.model.equals("E398") || GameConfig2.model.equals("L6") || GameConfig2.model.equals("L7") || GameConfig2.model.equals("K1") || GameConfig2.model.equals("V8"))) {
                        graphics.drawString("是", 28, 64 + 2 * TextUtil.lineHeight, Graphics.LEFT | Graphics.TOP);
                        graphics.drawString("否", screenWidth - 28, 64 + 2 * TextUtil.lineHeight, Graphics.RIGHT | Graphics.TOP);
                    } else {
                        graphics.drawString("否", 28, 64 + 2 * TextUtil.lineHeight, Graphics.LEFT | Graphics.TOP);
                        graphics.drawString("是", screenWidth - 28, 64 + 2 * TextUtil.lineHeight, Graphics.RIGHT | Graphics.TOP);
                    }
                    graphics.setColor(0xff0000);
                    TextUtil.drawOutlined(graphics, newPetName, screenWidth / 2, 64 + TextUtil.lineHeight, 0xff0000, 0xFFF260, (Graphics.HCENTER | Graphics.TOP));
                } else if (subMode == 12) {
                    // Discard prompt showing the selected pet's name.
                    drawPanel(graphics, 20, 57, screenWidth - 40, 3 * TextUtil.lineHeight + 14);
                    graphics.setColor(0x000000);
                    graphics.drawString("抛弃宠物?", screenWidth / 2, 64, Graphics.HCENTER | Graphics.TOP);
                    if (!(GameConfig2.model.equals("E2") || GameConfig2.model.equals("E398") || GameConfig2.model.equals("L6") || GameConfig2.model.equals("L7") || GameConfig2.model.equals("K1") || GameConfig2.model.equals("V8"))) {
                        graphics.drawString("是", 28, 64 + 2 * TextUtil.lineHeight, Graphics.LEFT | Graphics.TOP);
                        graphics.drawString("否", screenWidth - 28, 64 + 2 * TextUtil.lineHeight, Graphics.RIGHT | Graphics.TOP);
                    } else {
                        graphics.drawString("否", 28, 64 + 2 * TextUtil.lineHeight, Graphics.LEFT | Graphics.TOP);
                        graphics.drawString("是", screenWidth - 28, 64 + 2 * TextUtil.lineHeight, Graphics.RIGHT | Graphics.TOP);
                    }
                    graphics.setColor(0xff0000);
                    TextUtil.drawOutlined(graphics, entries[selectedRow + scrollOffset].name, screenWidth / 2, 64 + TextUtil.lineHeight, 0xff0000, 0xFFF260, (Graphics.HCENTER | Graphics.TOP));
                }
            } else if (subMode == 10) {
                // Status card of the pet at selectedRow + scrollOffset.
                drawStatusCard(graphics, entries[selectedRow + scrollOffset]);
            } else if (subMode == 13) {
                drawSkillList(graphics, skillEntries);
            }
        }
    }

    /**
     * Draws the popup box at (20, 57) with the given size: an outer fill and border, then an inner
     * fill and lighter border 1 px in and 2 px smaller.
     */
    private static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(0x21AEF7);
        graphics.fillRoundRect(20, 57, width, height, 6, 6);
        graphics.setColor(0x0869AA);
        graphics.drawRoundRect(20, 57, width, height, 6, 6);
        graphics.setColor(0x21AEF7);
        graphics.fillRoundRect(21, 58, width - 2, height - 2, 4, 4);
        graphics.setColor(0xB6DAF6);
        graphics.drawRoundRect(21, 58, width - 2, height - 2, 4, 4);
    }

    /**
     * A null skills array shows the "no skills learned" message. Otherwise the list appears only
     * when skillPage is 1 or 2, and 2 adds the "forget skill?" confirmation on top.
     */
    private void drawSkillList(Graphics graphics, MonsterData[] skills) {
        // No skills: a message and a return hint replace the list.
        if (skills == null) {
            graphics.setColor(0x000000);
            graphics.drawString("没有学会任何技能", screenWidth / 2, 80, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(0x0869AA);
            graphics.drawString("任意键返回", screenWidth / 2, 80 + TextUtil.lineHeight + 3, Graphics.HCENTER | Graphics.TOP);
        } else {
            // Both values are cast to byte, so TextUtil.lineHeight must stay at or below 123 for
            // them not to wrap.
            byte rowHeight = (byte) (TextUtil.lineHeight + 2);
            byte rowSpacing = (byte)(TextUtil.lineHeight + 4);
            int y;
            if (screenWidth < 176) {
                // Here skillListX holds the left inset and skillListY holds the top of the
                // first row.
                skillListX = 4;
                skillListY = 4;
                y = 8;
            } else {
                skillListX = 13;
                skillListY = 28;
                // The wide layout centres the 60 px description box in the space left below the
                // three rows; with rowSpacing 16 this is (208 - 26 - 76 - 60) / 2 = 23.
                y = (screenHeight - 26 - (28 + rowSpacing * 3) - 60) / 2;
            }
            if (skillPage == 1 || skillPage == 2) {
                // listRows is the number of visible rows, and all of them get a background
                // even if there are fewer skills.
                for (int k = 0; k < listRows; k++) {
                    graphics.setColor(0x9CCAED);
                    graphics.fillRoundRect(skillListX + 10, skillListY + k * rowSpacing, this.screenWidth - 2 * (skillListX + 10) - 10, rowHeight, 4, 4);
                    graphics.drawRoundRect(skillListX + 10, skillListY + k * rowSpacing, this.screenWidth - 2 * (skillListX + 10) - 10, rowHeight, 4, 4);
                }
                // With more than three skills the list is a window starting at cursorOffset.
                // cursorOffset + listRows must not exceed skills.length. skillCursor is the
                // absolute index of the selected skill.
                if (skills.length > 3) {
                    for (int l = cursorOffset; l < cursorOffset + listRows; l++) {
                        graphics.setColor(0x9CCAED);
                        graphics.fillRoundRect(skillListX + 10, skillListY + (l - cursorOffset) * rowSpacing, this.screenWidth - 2 * (skillListX + 10) - 10, rowHeight, 4, 4);
                        graphics.drawRoundRect(skillListX + 10, skillListY + (l - cursorOffset) * rowSpacing, this.screenWidth - 2 * (skillListX + 10) - 10, rowHeight, 4, 4);
                        if (l == skillCursor) {
                            graphics.setColor(0x56AFF2);
                            graphics.fillRoundRect(skillListX + 10, skillListY + (l - cursorOffset) * rowSpacing, this.screenWidth - 2 * (skillListX + 10) - 10, rowHeight, 4, 4);
                            graphics.drawRoundRect(skillListX + 10, skillListY + (l - cursorOffset) * rowSpacing, this.screenWidth - 2 * (skillListX + 10) - 10, rowHeight, 4, 4);
                        }
                        graphics.setColor(0x000000);
                        // Names come from MonsterData.names through the skill's table index.
                        int skillIndex = GameSaveData.indexOfSkill(skills[l].id);
                        graphics.drawString(MonsterData.names[skillIndex], screenWidth / 2, skillListY + 1 + (l - cursorOffset) * rowSpacing, Graphics.HCENTER | Graphics.TOP);
                    }
                    // The thumb size is the visible share: 3 of 6 skills gives 50. The position is
                    // cursorOffset over the scrollable range: an offset of 3 with 6 skills gives
                    // 100. The denominator stays positive only while listRows is at most 3.
                    TextUtil.drawScrollBar(graphics, this.screenWidth - (skillListX + 10) + 2, skillListY + 1,
                            10, rowSpacing * 3 - 4, 0x969A9A, 0xF5B550, 0x737676, listRows * 100 / skills.length, cursorOffset * 100 / (skills.length - listRows), 1);
                } else {
                    // With three or fewer skills nothing scrolls, so a full-height thumb is drawn
                    // directly instead of calling drawScrollBar.
                    for (int j = 0; j < skills.length; j++) {
                        if (j ==skillCursor) {
                            graphics.setColor(0x56AFF2);
                            graphics.fillRoundRect(skillListX + 10, skillListY + j * rowSpacing, this.screenWidth - 2 * (skillListX + 10) - 10, rowHeight, 4, 4);
                            graphics.drawRoundRect(skillListX + 10, skillListY + j * rowSpacing, this.screenWidth - 2 * (skillListX + 10) - 10, rowHeight, 4, 4);
                        }
                        graphics.setColor(0x000000);
                        int skillIndex = GameSaveData.indexOfSkill(skills[j].id);
                        graphics.drawString(MonsterData.names[skillIndex], screenWidth / 2, skillListY + 1 + j * rowSpacing, Graphics.HCENTER | Graphics.TOP);
                    }
                    graphics.setColor(0x969A9A);
                    // The fixed bar sits 10 px left of the x that drawScrollBar receives in the
                    // scrolling case.
                    graphics.fillRoundRect(this.screenWidth - (skillListX + 10) + 2 - 10, skillListY + 1, 10, rowSpacing * 3 - 4, 4, 4);
                    graphics.setColor(0x737676);
                    graphics.drawRoundRect(this.screenWidth - (skillListX + 10) + 2 - 10, skillListY + 1, 10, rowSpacing * 3 - 4, 4, 4);
                    graphics.setColor(0xF5B550);
                    graphics.fillRoundRect(this.screenWidth - (skillListX + 10) + 3 - 10, skillListY + 2, 8, rowSpacing * 3 - 4 - 2, 4, 4);
                    graphics.drawRoundRect(this.screenWidth - (skillListX + 10) + 3 - 10, skillListY + 2, 8, rowSpacing * 3 - 4 - 2, 4, 4);
                }
                // Description box, 60 px tall, below the three rows.
                graphics.setColor(0x86BDE7);
                graphics.fillRect(this.skillListX, this.skillListY + rowSpacing * 3 + y, this.screenWidth - 2 * this.skillListX, 60);
                // skillCursor must be a valid index into skills in both branches, or this lookup
                // fails.
                int skillIndex = GameSaveData.indexOfSkill(skills[skillCursor].id);
                // A skill without a description leaves the box empty.
                if (MonsterData.descriptions[skillIndex] != null) {
                    if (infoPanel != null) {
                        infoPanel.clear();
                    } else {
                        // The shared panel is created on first use and cleared on later paints.
                        infoPanel = new TextPanel();
                    }
                    infoPanel.addLine(MonsterData.descriptions[skillIndex], screenWidth - 2 * (skillListX + 3), null, 0);
                    // Visible lines are 60 / lineHeight, e.g. 5 at lineHeight 12.
                    infoPanel.setBounds(skillListX + 3, this.skillListY + rowSpacing * 3 + y + 2,
                            this.screenWidth - 2 * (skillListX + 3), 60, 60 / TextUtil.lineHeight);
                    // cursorOffset is also the panel's scroll value here.
                    infoPanel.draw(graphics, infoPanel, cursorOffset, true, true);
                }

                // The forget confirmation is drawn over the list and names the selected skill.
                if (skillPage == 2) {
                    drawPanel(graphics, 20, 57, screenWidth - 40, 3 * TextUtil.lineHeight + 14);
                    graphics.setColor(0x000000);
                    graphics.drawString("遗忘技能?", screenWidth / 2, 64, Graphics.HCENTER | Graphics.TOP);
                    if (!(GameConfig2.model.equals("E2") || GameConfig2.model.equals("E398") || GameConfig2.model.equals("L6") || GameConfig2.model.equals("L7") || GameConfig2.model.equals("K1") || GameConfig2.model.equals("V8"))) {
                        graphics.drawString("是", 28, 64 + 2 * TextUtil.lineHeight, Graphics.LEFT | Graphics.TOP);
                        graphics.drawString("否", this.screenWidth - 28, 64 + 2 * TextUtil.lineHeight, Graphics.RIGHT | Graphics.TOP);
                    } else {
                        graphics.drawString("否", 28, 64 + 2 * TextUtil.lineHeight, Graphics.LEFT | Graphics.TOP);
                        graphics.drawString("是", this.screenWidth - 28, 64 + 2 * TextUtil.lineHeight, Graphics.RIGHT | Graphics.TOP);
                    }
                    graphics.setColor(0xff0000);
                    TextUtil.drawOutlined(graphics, MonsterData.names[skillIndex], screenWidth / 2, 64 + TextUtil.lineHeight, 0xff0000, 0xFFF260, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
    }

   // Draws the status card of one pet: name, level, bars, elements and stats.
   private void drawStatusCard(Graphics g, LevelBuffer pet) {
      int panelX;
      int panelY;
      // Screens narrower than 176 px use the compact layout. cardX and cardY are the card's
      // origin for all drawing below.
      if(screenWidth < 176) {
         this.cardX = 12;
         this.cardY = 4;
         panelX = 2;
         panelY = 95;
      } else {
         this.cardX = 66;
         this.cardY = 16;
         panelX = 11;
         panelY = 116;
         // The sprite is placed and painted only in the wide layout, to the left of the card.
         if(this.petSprite != null) {
            this.petSprite.x = 36;
            this.petSprite.y = 94;
            this.petSprite.paint(g);
            this.petSprite.setPlaying(true);
         }
      }

      TextUtil.font.stringWidth("\u4e56");
      g.setColor(551338);
      // For two listed device models the name is drawn 1 px higher.
      if(!GameConfig2.model.equals("N6230i") && !GameConfig2.model.equals("K1")) {
         g.drawString(pet.name, screenWidth / 2, this.cardY - 3, 24);
      } else {
         g.drawString(pet.name, screenWidth / 2, this.cardY - 4, 24);
      }

      // The level image sits 4 px right of centre, with points[0] 5 px after it.
      if(this.levelImage != null) {
         g.drawImage(this.levelImage, screenWidth / 2 + 4, this.cardY, 20);

         TextUtil.drawNumber(g, pet.points[0], screenWidth / 2 + 4 + this.levelImage.getWidth() + 5, this.cardY, this.bigDigits, 7, 11, 1, 0, 20);
      }

      int i;
      // Three label and bar frames, 18 px apart, for the two fractions and the experience bar.
      for(i = 0; i < 3; ++i) {
         g.setColor(15971453);
         g.fillRoundRect(this.cardX, this.cardY + 15 + i * 18, 30, 15, 4, 4);
         g.setColor(13727013);
         g.drawRoundRect(this.cardX, this.cardY + 15 + i * 18, 30, 15, 4, 4);
         g.setColor(3749685);
         g.fillRoundRect(this.cardX + 34, this.cardY + 17 + i * 18, 65, 12, 4, 4);
         g.setColor(13727013);
         g.drawRoundRect(this.cardX + 34, this.cardY + 17 + i * 18, 65, 12, 4, 4);
      }

      if(this.expIcon != null) {
         g.drawImage(this.expIcon, this.cardX + 3, this.cardY + 17 + 36, 20);
      }

      TextUtil.drawFrame(g, this.buttonGlyphs, 24, 11, 0, this.cardX + 3, this.cardY + 17, 20, 0);
      TextUtil.drawFrame(g, this.buttonGlyphs, 24, 11, 1, this.cardX + 3, this.cardY + 17 + 18, 20, 0);
      // Bars scale to 64 px: points[1] of points[2], so 30 of 60 gives 32 px; points[2] must not
      // be 0.
      int barWidth = 64 * pet.points[1] / pet.points[2];
      g.setColor(16626615);
      g.fillRect(this.cardX + 35, this.cardY + 18, barWidth, 5);
      g.setColor(15551829);
      g.fillRect(this.cardX + 35, this.cardY + 23, barWidth, 6);
      // The second bar is points[18] of points[19], which must not be 0.
      barWidth = 64 * pet.points[18] / pet.points[19];
      g.setColor(10083826);
      g.fillRect(this.cardX + 35, this.cardY + 18 + 18, barWidth, 5);
      g.setColor(3448255);
      g.fillRect(this.cardX + 35, this.cardY + 23 + 18, barWidth, 6);
      // Shift binds looser than minus, so this is (points[10] - points[20]) * 64 / (points[11] -
      // points[20]); with 150, 100 and 300 it gives 50 * 64 / 200 = 16 px.
      barWidth = (pet.points[10] - pet.points[20] << 6) / (pet.points[11] - pet.points[20]);
      g.setColor(16249252);
      g.fillRect(this.cardX + 35, this.cardY + 18 + 36, barWidth, 5);
      g.setColor(14338582);
      g.fillRect(this.cardX + 35, this.cardY + 23 + 36, barWidth, 6);
      // The remaining amount, points[11] - points[10], is centred on the experience bar.
      TextUtil.drawNumber(g, pet.points[11] - pet.points[10], this.cardX + 69, this.cardY + 17 + 36, this.smallDigits, 7, 10, 17);
      TextUtil.drawNumber(g, pet.points[1], this.cardX + 64 - 4, this.cardY + 18, this.smallDigits, 7, 10, 24);
      // Draws the divider glyph centred at cardX+64. Anchor 24 (TOP|RIGHT) ends the current
      // value 4 px to its left, and anchor 20 (TOP|LEFT) starts the maximum 4 px to its right.
      g.drawRegion(this.smallDigits, 70, 0, 5, 10, 0, this.cardX + 64, this.cardY + 18, 17);
      TextUtil.drawNumber(g, pet.points[2], this.cardX + 64 + 4, this.cardY + 18, this.smallDigits, 7, 10, 20);
      TextUtil.drawNumber(g, pet.points[18], this.cardX + 64 - 4, this.cardY + 18 + 18, this.smallDigits, 7, 10, 24);
      g.drawRegion(this.smallDigits, 70, 0, 5, 10, 0, this.cardX + 64, this.cardY + 18 + 18, 17);
      TextUtil.drawNumber(g, pet.points[19], this.cardX + 64 + 4, this.cardY + 18 + 18, this.smallDigits, 7, 10, 20);
      // Stat panel 51 px tall at panelX, panelY.
      g.setColor(8830439);
      g.fillRoundRect(panelX, panelY, screenWidth - panelX * 2, 51, 6, 6);
      g.drawRoundRect(panelX, panelY, screenWidth - panelX * 2, 51, 6, 6);
      int iconsDrawn = 0;

      // A null elements array draws no icons. Only the first positive count goes in the left
      // slot, and every later positive count is drawn at the second slot.
      for(i = 0; pet.elements != null && i < pet.elements.length; ++i) {
         if(pet.elements[i] > 0) {
            if(iconsDrawn == 0) {
               TextUtil.drawFrame(g, this.attributeIcons, 14, 14, i, panelX + 7, panelY + 2, 20, 0);
               TextUtil.drawNumber(g, pet.elements[i], panelX + 7 + this.attributeIcons.getWidth() / 4 + 5, panelY + 2, this.bigDigits, 7, 11, 20);
               iconsDrawn = 1;
            } else {
               TextUtil.drawFrame(g, this.attributeIcons, 14, 14, i, panelX + 60, panelY + 2, 20, 0);
               TextUtil.drawNumber(g, pet.elements[i], panelX + 60 + this.attributeIcons.getWidth() / 4 + 5, panelY + 2, this.bigDigits, 7, 11, 20);
            }
         }
      }

      int extraOffset;
      int cardLeftPadding;
      // extraOffset spaces the second stat column and cardLeftPadding insets the first.
      if(screenWidth < 176) {
         extraOffset = 62;
         cardLeftPadding = 2;
      } else {
         extraOffset = 66;
         cardLeftPadding = 6;
      }

      // Two rows of two value boxes, 16 px apart.
      for(i = 0; i < 2; ++i) {
         g.setColor(12185077);
         g.fillRoundRect(panelX + cardLeftPadding + 25, panelY + 18 + i * 16, 34, 13, 4, 4);
         g.drawRoundRect(panelX + cardLeftPadding + 25, panelY + 18 + i * 16, 34, 13, 4, 4);
         g.fillRoundRect(panelX + cardLeftPadding + 25 + extraOffset, panelY + 18 + i * 16, 34, 13, 4, 4);
         g.drawRoundRect(panelX + cardLeftPadding + 25 + extraOffset, panelY + 18 + i * 16, 34, 13, 4, 4);
      }

      // Frames 2, 3, 6 and 10 label points 4, 6, 8 and 17.
      TextUtil.drawFrame(g, this.buttonGlyphs, 24, 11, 2, panelX + cardLeftPadding, panelY + 19, 20, 0);
      TextUtil.drawFrame(g, this.buttonGlyphs, 24, 11, 3, panelX + cardLeftPadding, panelY + 19 + 16, 20, 0);
      TextUtil.drawFrame(g, this.buttonGlyphs, 24, 11, 6, panelX + cardLeftPadding + extraOffset, panelY + 19, 20, 0);
      TextUtil.drawFrame(g, this.buttonGlyphs, 24, 11, 10, panelX + cardLeftPadding + extraOffset, panelY + 19 + 16, 20, 0);
      TextUtil.drawNumber(g, pet.points[4], panelX + cardLeftPadding + 28, panelY + 20, this.smallDigits, 7, 10, 20);
      TextUtil.drawNumber(g, pet.points[6], panelX + cardLeftPadding + 28, panelY + 20 + 16, this.smallDigits, 7, 10, 20);
      TextUtil.drawNumber(g, pet.points[8], panelX + cardLeftPadding + 28 + extraOffset, panelY + 20, this.smallDigits, 7, 10, 20);
      TextUtil.drawNumber(g, pet.points[17], panelX + cardLeftPadding + 28 + extraOffset, panelY + 20 + 16, this.smallDigits, 7, 10, 20);
   }

   /**
    * Removes the pet at the list cursor from the save data and its record, reloads pets, then
    * scrolls the window up one row if it was scrolled, or else moves the cursor up if it was not
    * on the first row. It returns true on both paths.
    */
   public static boolean releaseSelectedPet() {
      // selectedRow + scrollOffset must index into pets, and the id is read here before
      // pets is replaced below.
      GameSaveData.removePet(pets[selectedRow + scrollOffset].uid, 0);
      GameSaveData.removePetRecord(pets[selectedRow + scrollOffset].uid);
      pets = GameSaveData.getAllPets();
      // With scrollOffset 2 and selectedRow 1, the offset drops to 1 and the cursor stays on row
      // 1, now showing the entry before the removed one.
      if(scrollOffset > 0) {
         --scrollOffset;
         return true;
      } else {
         if(selectedRow > 0) {
            --selectedRow;
         }

         return true;
      }
   }

   /**
    * Sets the four tab counts from the lengths of recoveryItems, fusionItems and otherItems and
    * the sum of the equipment group lengths; a null list counts as 0.
    */
   public static void updateCounts() {
      equipCount = otherCount = recoveryCount = materialCount = 0;
      if(recoveryItems != null) {
         recoveryCount = (short)recoveryItems.length;
      } else {
         recoveryCount = 0;
      }

      if(fusionItems != null) {
         materialCount = (short)fusionItems.length;
      } else {
         materialCount = 0;
      }

      if(otherItems != null) {
         otherCount = (short)otherItems.length;
      } else {
         otherCount = 0;
      }

      // Null slots in equipIds are skipped. The sum is kept in a short and wraps past 32767.
      if(GameSaveData.equipIds != null) {
         for(int i = 0; i < GameSaveData.equipIds.length; ++i) {
            if(GameSaveData.equipIds[i] != null) {
               equipCount += GameSaveData.equipIds[i].length;
            }
         }

      } else {
         equipCount = 0;
      }
   }

    /**
     * Paints the bag panel. The unit price stored in sellPrice is computed before the subMode
     * branches, because the sell prompts under subMode 5 read it in the same pass. Several
     * branches return early, so anything added after them only runs for the paths that fall
     * through.
     */
    private void drawBag(Graphics g) {
        int panelHeight;
        // Narrow screens get a tighter inset, a smaller top margin and a shorter lower panel.
        // bagX and bagY are stored on the instance because later drawing reuses them as the left
        // inset and top origin.
        if (screenWidth < 176) {
            this.bagX = 10;
            this.bagY = 4;
            panelHeight = 30;
        } else {
            this.bagX = 15;
            this.bagY = 17;
            panelHeight = 54;
        }
        g.setColor(5416439);
        // This is the list panel, tall enough for 4 text rows plus 2 pixels, matching gridRows =
        // 4. With bagY 17 and lineHeight 14, it starts at y = 35 and is 58 pixels high.
        g.fillRect(this.bagX, this.bagY + 18, screenWidth - 2 * this.bagX, 4 * TextUtil.lineHeight + 2);
        g.setColor(8830439);
        // Lower panel, 15 px below the list panel; its height is panelHeight.
        g.fillRect(this.bagX, this.bagY + 18 + 4 * TextUtil.lineHeight + 2 + 15, screenWidth - 2 * this.bagX, panelHeight);
        // Lines of text the 54 px area holds, e.g. 54 / 12 = 4.
        byte textRows = (byte) (54 / TextUtil.lineHeight);
        if (this.moneyIcon != null) {
            // Anchor 24 ends the money icon 5 px left of centre; the amount starts at the centre.
            g.drawImage(this.moneyIcon, screenWidth / 2 - 5, this.bagY + 18 + 4 * TextUtil.lineHeight + 5, 24);
        }
        // Money uses the 6x7 digits of redNumberImage.
        TextUtil.drawNumber(g, GameSaveData.money, screenWidth / 2, this.bagY + 18 + 4 * TextUtil.lineHeight + 5, this.redNumberImage, 6, 7, 20);
        // The glyph "乖" is used only as the width of one full-width character. The four tab labels
        // are 2 glyphs each, so 8 glyph widths are subtracted and the rest is split into 5 gaps.
        // With a 12-pixel glyph on a 176-wide screen, tabGap = (176 - 96) / 5 = 16, and the tabs
        // start at x = 16, 56, 96 and 136.
        int tabGap = (screenWidth - 8 * TextUtil.font.stringWidth("乖")) / 5;
        short rowHeight = TextUtil.lineHeight;
        // Tab choice, the entry list and its sub-prompts share the tabs and list; other subModes
        // draw only the two panels and the money line.
        if (this.subMode == 11 || this.subMode == 14 || this.subMode == 5 || this.subMode == 6 || this.subMode == 7) {
            if (this.subMode == 14) {
                // equipCount, recoveryCount, materialCount and otherCount are the entry counts of
                // the four tabs, selected by bagTab. A count of 0 shows an empty-tab hint
                // instead of the enter prompt.
                if (bagTab == 0) {
                    g.setColor(551338);
                    if (equipCount == 0) {
                        g.drawString("没有装备", screenWidth / 2, this.bagY + 18 + 4 * TextUtil.lineHeight + 2 + 17, 17);
                    } else {
                        g.drawString("确定键进入", screenWidth / 2, this.bagY + 18 + 4 * TextUtil.lineHeight + 2 + 17, 17);
                    }
                } else if (bagTab == 1) {
                    g.setColor(551338);
                    if (recoveryCount == 0) {
                        g.drawString("没有道具", screenWidth / 2, this.bagY + 18 + 4 * TextUtil.lineHeight + 2 + 17, 17);
                    } else {
                        g.drawString("确定键进入", screenWidth / 2, this.bagY + 18 + 4 * TextUtil.lineHeight + 2 + 17, 17);
                    }
                } else if (bagTab == 2) {
                    g.setColor(551338);
                    if (materialCount == 0) {
                        g.drawString("没有素材", screenWidth / 2, this.bagY + 18 + 4 * TextUtil.lineHeight + 2 + 17, 17);
                    } else {
                        g.drawString("确定键进入", screenWidth / 2, this.bagY + 18 + 4 * TextUtil.lineHeight + 2 + 17, 17);
                    }
                } else if (bagTab == 3) {
                    g.setColor(551338);
                    if (otherCount == 0) {
                        g.drawString("没有物品", screenWidth / 2, this.bagY + 18 + 4 * TextUtil.lineHeight + 2 + 17, 17);
                    } else {
                        g.drawString("确定键进入", screenWidth / 2, this.bagY + 18 + 4 * TextUtil.lineHeight + 2 + 17, 17);
                    }
                }
            }
            // category tabs
            String[] labels = {"装备", "恢复", "素材", "其他"};
            // The tab equal to bagTab is drawn outlined. The others are drawn in plain
            // black.
            for (int i = 0; i < 4; i++) {
                if (i == bagTab) {
                    TextUtil.drawOutlined(g, labels[bagTab], tabGap + bagTab * (tabGap + 2 * TextUtil.font.stringWidth("乖")), this.bagY, 16777215, 16711680, 20);
                } else {
                    g.setColor(0);
                    g.drawString(labels[i], tabGap + i * (tabGap + 2 * TextUtil.font.stringWidth("乖")), this.bagY, 20);
                }
            }
            if (bagTab == 0) {
                // The list is drawn only when the tab has entries.
                if (equipCount > 0) {
                    for (int i = 0; i < gridRows; i++) {
                        for (int j = 0; j < gridColumns; j++) {
                            // The entry index is pageStart + row * gridColumns + col. Slots past
                            // the tab's count stay blank, so the last page can be partly filled.
                            if (pageStart + i * gridColumns + j < equipCount) {
                                int equipIndex = pageStart + i * gridColumns + j;
                                // getEquipSlot turns the linear entry index into a row and column
                                // of equipIds.
                                int[] pos = GameSaveData.getEquipSlot(equipIndex);
                                byte row = (byte) pos[0];
                                byte col = (byte) pos[1];
                                // Ids come from the group and position getEquipSlot gave; names
                                // from Equipment.names through the id's table index.
                                short equipId = GameSaveData.equipIds[row][col];
                                int typeIndex = GameSaveData.indexOfEquip(equipId);
                                g.setColor(5714959);
                                g.drawString(Equipment.names[typeIndex], screenWidth / 2, this.bagY + 20 + i * rowHeight, 17);
                            }
                        }
                    }
                    if (this.subMode == 5 || this.subMode == 6 || this.subMode == 7) {
                        // The highlight row comes from the cursor's offset within the page. The
                        // cursor is expected to lie in [pageStart, pageStart + gridRows *
                        // gridColumns). Outside that range the highlight is drawn off the list.
                        byte row = (byte) ((bagCursor - pageStart) / gridColumns);
                        byte col = (byte) ((bagCursor - pageStart) % gridColumns);
                        // getEquipSlot maps the absolute index back to a group and position, the
                        // same way as in the loop above.
                        int[] pos = GameSaveData.getEquipSlot(pageStart + row * gridColumns + col);
                        int typeIndex = GameSaveData.indexOfEquip(GameSaveData.equipIds[pos[0]][pos[1]]);
                        // The selected name is redrawn outlined over its plain copy.
                        TextUtil.drawOutlined(g, Equipment.names[typeIndex], screenWidth / 2, this.bagY + 20 + row * rowHeight, 16187136, 14560557, 17);
                    }
                }
            } else if (bagTab == 1) {
                // The recovery, material and other tabs draw "name X count" per entry, with the
                // count found in GameSaveData.items.
                if (recoveryCount > 0) {
                    for (int i = 0; i < gridRows; i++) {
                        for (int j = 0; j < gridColumns; j++) {
                            if (pageStart + i * gridColumns + j < recoveryCount) {
                                short count = 0;
                                // Counts are looked up in items by item id. The first match
                                // wins, and an id with no match shows X0.
                                for (int k = 0; k < GameSaveData.items.length; k++) {
                                    if (recoveryItems[pageStart + i * gridColumns + j] == GameSaveData.items[k][0]) {
                                        count = GameSaveData.items[k][1];
                                        break;
                                    }
                                }
                                short itemIndex = (short) GameSaveData.indexOfItem(recoveryItems[pageStart + i * gridColumns + j]);
                                g.setColor(5714959);
                                g.drawString(new StringBuffer().append(GameSaveData.itemNames[itemIndex]).append(" X").append(count).toString(), screenWidth / 2, this.bagY + 20 + i * rowHeight, 17);
                            }
                        }
                    }
                    if (this.subMode == 5 || this.subMode == 6 || this.subMode == 7) {
                        byte row = (byte) ((bagCursor - pageStart) / gridColumns);
                        byte col = (byte) ((bagCursor - pageStart) % gridColumns);
                        // Outlined copy of the selected line, its count looked up the same way.
                        int itemIndex = GameSaveData.indexOfItem(recoveryItems[pageStart + row * gridColumns + col]);
                        short count = 0;
                        for (int k = 0; k < GameSaveData.items.length; k++) {
                            if (recoveryItems[pageStart + row * gridColumns + col] == GameSaveData.items[k][0]) {
                                count = GameSaveData.items[k][1];
                                break;
                            }
                        }
                        TextUtil.drawOutlined(g, new StringBuffer().append(GameSaveData.itemNames[itemIndex]).append(" X").append(count).toString(), screenWidth / 2, this.bagY + 20 + row * rowHeight, 16187136, 14560557, 17);
                    }
                }
            } else if (bagTab == 2) {
                if (materialCount > 0) {
                    for (int i = 0; i < gridRows; i++) {
                        for (int j = 0; j < gridColumns; j++) {
                            if (pageStart + i * gridColumns + j < materialCount) {
                                short count = 0;
                                for (int k = 0; k < GameSaveData.items.length; k++) {
                                    if (fusionItems[pageStart + i * gridColumns + j] == GameSaveData.items[k][0]) {
                                        count = GameSaveData.items[k][1];
                                        break;
                                    }
                                }
                                short itemIndex = (short) GameSaveData.indexOfItem(fusionItems[pageStart + i * gridColumns + j]);
                                g.setColor(5714959);
                                g.drawString(new StringBuffer().append(GameSaveData.itemNames[itemIndex]).append(" X").append(count).toString(), screenWidth / 2, this.bagY + 20 + i * rowHeight, 17);
                            }
                        }
                    }
                    if (this.subMode == 5 || this.subMode == 6 || this.subMode == 7) {
                        byte row = (byte) ((bagCursor - pageStart) / gridColumns);
                        byte col = (byte) ((bagCursor - pageStart) % gridColumns);
                        int itemIndex = GameSaveData.indexOfItem(fusionItems[pageStart + row * gridColumns + col]);
                        short count = 0;
                        for (int k = 0; k < GameSaveData.items.length; k++) {
                            if (fusionItems[pageStart + row * gridColumns + col] == GameSaveData.items[k][0]) {
                                count = GameSaveData.items[k][1];
                                break;
                            }
                        }
                        TextUtil.drawOutlined(g, new StringBuffer().append(GameSaveData.itemNames[itemIndex]).append(" X").append(count).toString(), screenWidth / 2, this.bagY + 20 + row * rowHeight, 16187136, 14560557, 17);
                    }
                }
            } else if (bagTab == 3 && otherCount > 0) {
                for (int i = 0; i < gridRows; i++) {
                    for (int j = 0; j < gridColumns; j++) {
                        if (pageStart + i * gridColumns + j < otherCount) {
                            short count = 0;
                            for (int k = 0; k < GameSaveData.items.length; k++) {
                                if (otherItems[pageStart + i * gridColumns + j] == GameSaveData.items[k][0]) {
                                    count = GameSaveData.items[k][1];
                                    break;
                                }
                            }
                            short itemIndex = (short) GameSaveData.indexOfItem(otherItems[pageStart + i * gridColumns + j]);
                            g.setColor(5714959);
                            g.drawString(new StringBuffer().append(GameSaveData.itemNames[itemIndex]).append(" X").append(count).toString(), screenWidth / 2, this.bagY + 20 + i * rowHeight, 17);
                        }
                    }
                }
                if (this.subMode == 5 || this.subMode == 6 || this.subMode == 7) {
                    byte row = (byte) ((bagCursor - pageStart) / gridColumns);
                    byte col = (byte) ((bagCursor - pageStart) % gridColumns);
                    int itemIndex = GameSaveData.indexOfItem(otherItems[pageStart + row * gridColumns + col]);
                    short count = 0;
                    for (int k = 0; k < GameSaveData.items.length; k++) {
                        if (otherItems[pageStart + row * gridColumns + col] == GameSaveData.items[k][0]) {
                            count = GameSaveData.items[k][1];
                            break;
                        }
                    }
                    TextUtil.drawOutlined(g, new StringBuffer().append(GameSaveData.itemNames[itemIndex]).append(" X").append(count).toString(), screenWidth / 2, this.bagY + 20 + row * rowHeight, 16187136, 14560557, 17);
                }
            }
            // unit price of the selected entry
            if (bagMode == 0) {
                int index = 0;
                if (bagTab == 0) {
                    // Prices are only set while the cursor is inside the tab's entries.
                    if (bagCursor < equipCount) {
                        int[] pos = GameSaveData.getEquipSlot(bagCursor);
                        byte pageRow = (byte) pos[0];
                        byte pageCol = (byte) pos[1];
                        // For equipment, the price shown is the entry's value from
                        // Equipment.sellPrices, looked up through GameSaveData.equips rather than
                        // equipIds.
                        sellPrice = Equipment.sellPrices[GameSaveData.indexOfEquip(GameSaveData.equips[pageRow][pageCol].equipId)];
                    }
                } else if (bagTab == 1) {
                    if (bagCursor < recoveryCount) {
                        for (int l = 0; l < GameSaveData.items.length; l++) {
                            // index starts at 0. If the selected id is not found in items,
                            // itemSellPrices[0] becomes the price.
                            if (GameSaveData.items[l][0] == recoveryItems[bagCursor]) {
                                index = GameSaveData.indexOfItem(GameSaveData.items[l][0]);
                                break;
                            }
                        }
                        // The unit price comes from itemSellPrices at the found table index.
                        sellPrice = GameSaveData.itemSellPrices[index];
                    }
                } else if (bagTab == 2) {
                    if (bagCursor < materialCount) {
                        for (int l = 0; l < GameSaveData.items.length; l++) {
                            if (GameSaveData.items[l][0] == fusionItems[bagCursor]) {
                                index = GameSaveData.indexOfItem(GameSaveData.items[l][0]);
                                break;
                            }
                        }
                        sellPrice = GameSaveData.itemSellPrices[index];
                    }
                } else if (bagTab == 3 && bagCursor < otherCount) {
                    for (int l = 0; l < GameSaveData.items.length; l++) {
                        if (GameSaveData.items[l][0] == otherItems[bagCursor]) {
                            index = GameSaveData.indexOfItem(GameSaveData.items[l][0]);
                            break;
                        }
                    }
                    sellPrice = GameSaveData.itemSellPrices[index];
                }
            }
            // Message popup; it returns early only when description is set.
            if (this.subMode == 11) {
                drawPanel(g, 20, 57, screenWidth - 40, 3 * TextUtil.lineHeight + 14);
                if (this.description != null) {
                    String[] lines = TextUtil.wrapText(this.description, screenWidth - 50);
                    for (int line = 0; line < lines.length; line++) {
                        g.setColor(0);
                        g.drawString(lines[line], screenWidth / 2, 64 + line * TextUtil.lineHeight, 17);
                    }
                    return;
                }
            } else if (this.subMode == 5) {
                // The description panel shows when the bag was opened from the menu or while
                // browsing; otherwise (bagMode 0 with a non-zero actionMode) the sell prompts
                // below are drawn.
                if (bagMode == 1 || this.actionMode == 0) {
                    StringBuffer buffer = new StringBuffer();
                    if (this.infoPanel != null) {
                        this.infoPanel.clear();
                    } else {
                        this.infoPanel = new TextPanel();
                    }
                    if (bagTab == 0) {
                        if (bagCursor < equipCount) {
                            int[] pos = GameSaveData.getEquipSlot(bagCursor);
                            byte pageRow = (byte) pos[0];
                            byte pageCol = (byte) pos[1];
                            Equipment equip;
                            if ((equip = GameSaveData.equips[pageRow][pageCol]) != null) {
                                // The equipment description is built once and cached in
                                // descriptionLines. It is rebuilt only after descriptionBuilt is
                                // set back to false.
                                if (!this.descriptionBuilt) {
                                    this.descriptionLines = Equipment.buildDescription(equip);
                                    this.descriptionBuilt = true;
                                }
                                for (int r = 0; r < this.descriptionLines.length; r++) {
                                    buffer.append(this.descriptionLines[r]);
                                }
                            }
                            for (int m = 0; m < this.descriptionLines.length; m++) {
                                // Each description line takes its colour from Equipment.lineColors
                                // at the same position. That array therefore needs at least as
                                // many entries as descriptionLines.
                                this.infoPanel.addLine(this.descriptionLines[m], screenWidth - 2 * (this.bagX + 2), null, Equipment.lineColors[m]);
                            }
                        }
                    } else if (bagTab == 1) {
                        if (bagCursor < recoveryCount) {
                            // Item text is the name and the description joined by a full-width
                            // comma, in one colour.
                            buffer.append(GameSaveData.itemNames[GameSaveData.indexOfItem(recoveryItems[bagCursor])]);
                            buffer.append(new StringBuffer().append("，").append(GameSaveData.itemDescs[GameSaveData.indexOfItem(recoveryItems[bagCursor])]).toString());
                            this.infoPanel.addLine(buffer.toString(), screenWidth - 2 * (this.bagX + 2), null, 5644804);
                        }
                    } else if (bagTab == 2) {
                        if (bagCursor < materialCount) {
                            buffer.append(GameSaveData.itemNames[GameSaveData.indexOfItem(fusionItems[bagCursor])]);
                            buffer.append(new StringBuffer().append("，").append(GameSaveData.itemDescs[GameSaveData.indexOfItem(fusionItems[bagCursor])]).toString());
                            this.infoPanel.addLine(buffer.toString(), screenWidth - 2 * (this.bagX + 2), null, 5644804);
                        }
                    } else if (bagTab == 3 && bagCursor < otherCount) {
                        buffer.append(GameSaveData.itemNames[GameSaveData.indexOfItem(otherItems[bagCursor])]);
                        buffer.append(new StringBuffer().append("，").append(GameSaveData.itemDescs[GameSaveData.indexOfItem(otherItems[bagCursor])]).toString());
                        this.infoPanel.addLine(buffer.toString(), screenWidth - 2 * (this.bagX + 2), null, 5644804);
                    }
                    // Visible lines are (panelHeight - 5) / lineHeight, e.g. (54 - 5) / 12 = 4.
                    this.infoPanel.setBounds(this.bagX + 2, this.bagY + 18 + 4 * TextUtil.lineHeight + 2 + 17, screenWidth - 2 * (this.bagX + 2), panelHeight - 5, (panelHeight - 5) / TextUtil.lineHeight);
                    this.infoPanel.draw(g, this.infoPanel, this.cursorOffset, true, false);
                    return;
                }
                // Sell-count entry: the wide layout also shows the unit price on the line above.
                if (this.actionMode == 4) {
                    g.setColor(0);
                    if (screenWidth >= 176) {
                        g.drawString(new StringBuffer().append("出售个数: < ").append(this.quantity).append(" >").toString(), screenWidth / 2, this.bagY + 18 + 4 * TextUtil.lineHeight + 2 + 17 + TextUtil.lineHeight, 17);
                        g.drawString(new StringBuffer().append("单价: ").append(sellPrice).toString(), screenWidth / 2, this.bagY + 18 + 4 * TextUtil.lineHeight + 2 + 17, 17);
                        return;
                    }
                    g.drawString(new StringBuffer().append("出售个数: < ").append(this.quantity).append(" >").toString(), screenWidth / 2, this.bagY + 18 + 4 * TextUtil.lineHeight + 2 + 17, 17);
                    return;
                }
                // Sale confirmation: total = sellPrice * quantity, e.g. 15 * 3 = 45. The yes label
                // ends half a line height left of centre and the no label starts half a line
                // height right of it.
                if (this.actionMode == 1) {
                    g.setColor(0);
                    g.drawString(new StringBuffer().append("总价").append(sellPrice * this.quantity).append(",出售？").toString(), screenWidth / 2, 120, 17);
                    if (this.confirmChoice == 1) {
                        TextUtil.drawOutlined(g, "是", screenWidth / 2 - TextUtil.lineHeight / 2, 120 + TextUtil.lineHeight, 16711680, 16777215, 24);
                        g.setColor(0);
                        g.drawString("否", screenWidth / 2 + TextUtil.lineHeight / 2, 120 + TextUtil.lineHeight, 20);
                        return;
                    }
                    g.drawString("是", screenWidth / 2 - TextUtil.lineHeight / 2, 120 + TextUtil.lineHeight, 24);
                    TextUtil.drawOutlined(g, "否", screenWidth / 2 + TextUtil.lineHeight / 2, 120 + TextUtil.lineHeight, 16711680, 16777215, 20);
                    return;
                }
                // Message for entries that cannot be sold, wrapped into the lower panel.
                if (this.actionMode == 2) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("当前物品不能出售");
                    confirmLines = TextUtil.wrapText(buffer.toString(), screenWidth - 2 * (this.bagX + 2));
                    TextUtil.drawTextBox(g, confirmLines, this.bagX + 2, this.bagY + 18 + 4 * TextUtil.lineHeight + 2 + 17, screenWidth - 2 * (this.bagX + 2), 10, textRows, 0, null, false);
                    confirmLines = null;
                    return;
                }
            } else if (this.subMode == 6) {
                // Option row; which labels appear depends on the tab.
                if (bagTab == 0) {
                    // optionCount records how many options this view offers: 2 here, and 1 for the
                    // materials tab, which can only be discarded. bagOption is expected to be
                    // below that count, since it indexes the label array.
                    this.optionCount = 2;
                    String[] options = {"装备", "丢弃"};
                    // startX splits the width left after two two-glyph labels into thirds; with a
                    // 12 px glyph it is (176 - 48) / 3 = 42 and gap is 66, so labels start at 42
                    // and 108 (57 and 123 on the equipment tab, which adds 15).
                    int startX = (screenWidth - 4 * TextUtil.font.stringWidth("乖")) / 3;
                    int gap = startX + 2 * TextUtil.font.stringWidth("乖");
                    for (int i = 0; i < options.length; i++) {
                        if (i == this.bagOption) {
                            g.setColor(16711680);
                            TextUtil.drawOutlined(g, options[this.bagOption], startX + 15 + gap * i, this.bagY + 18 + 4 * TextUtil.lineHeight + 2 + 17, 16711680, 16777215, 20);
                        } else {
                            g.setColor(0);
                            g.drawString(options[i], startX + 15 + gap * i, this.bagY + 18 + 4 * TextUtil.lineHeight + 2 + 17, 20);
                        }
                    }
                    return;
                }
                if (bagTab == 1) {
                    this.optionCount = 2;
                    String[] options = {"使用", "丢弃"};
                    int startX = (screenWidth - 4 * TextUtil.font.stringWidth("乖")) / 3;
                    int gap = startX + 2 * TextUtil.font.stringWidth("乖");
                    for (int i = 0; i < options.length; i++) {
                        if (i == this.bagOption) {
                            g.setColor(16711680);
                            TextUtil.drawOutlined(g, options[this.bagOption], startX + gap * i, this.bagY + 18 + 4 * TextUtil.lineHeight + 2 + 17, 16711680, 16777215, 20);
                        } else {
                            g.setColor(0);
                            g.drawString(options[i], startX + gap * i, this.bagY + 18 + 4 * TextUtil.lineHeight + 2 + 17, 20);
                        }
                    }
                    return;
                }
                // The material tab offers only discarding, drawn centred without reading
                // bagOption.
                if (bagTab == 2) {
                    g.setColor(16711680);
                    this.optionCount = 1;
                    g.drawString("丢弃", screenWidth / 2, this.bagY + 18 + 4 * TextUtil.lineHeight + 2 + 17, 17);
                    return;
                }
                if (bagTab == 3) {
                    this.optionCount = 2;
                    String[] options = {"使用", "丢弃"};
                    int startX = (screenWidth - 4 * TextUtil.font.stringWidth("乖")) / 3;
                    int gap = startX + 2 * TextUtil.font.stringWidth("乖");
                    for (int i = 0; i < options.length; i++) {
                        if (i == this.bagOption) {
                            g.setColor(16711680);
                            TextUtil.drawOutlined(g, options[this.bagOption], startX + gap * i, this.bagY + 18 + 4 * TextUtil.lineHeight + 2 + 17, 16711680, 16777215, 20);
                        } else {
                            g.setColor(0);
                            g.drawString(options[i], startX + gap * i, this.bagY + 18 + 4 * TextUtil.lineHeight + 2 + 17, 20);
                        }
                    }
                    return;
                }
            } else if (this.subMode == 7) {
                StringBuffer buffer = new StringBuffer();
                // With questItemNote false, the buffer stays empty and an empty message is wrapped
                // and drawn.
                if (questItemNote) {
                    buffer.append("任务道具或钥匙，不可丢弃或不可使用！");
                }
                confirmLines = TextUtil.wrapText(buffer.toString(), screenWidth - 2 * (this.bagY + 2));
                TextUtil.drawTextBox(g, confirmLines, this.bagY + 2, this.bagY + 18 + 4 * TextUtil.lineHeight + 2 + 17, screenWidth - 30, 10, textRows, 0, null, false);
                confirmLines = null;
            }
        }
    }

    /**
     * Draws the hero's seven equipment rows with a scroll bar, the candidate popup in subMode 9,
     * and the description box: subMode 8 describes the worn item or names the empty slot, subMode
     * 9 the highlighted candidate or the unequip choice with the worn item.
     */
    private void drawEquipPanel(Graphics graphics, Unit unit) {
        // rowHeight is the height of a row box and rowPitch the row pitch, which leaves a 2 px gap
        // between boxes.
        byte rowHeight = (byte)(TextUtil.lineHeight + 2);
        byte rowPitch = (byte)(TextUtil.lineHeight + 4);
        int popupWidth, infoGap;
        if (screenWidth < 176) {
            margin = 2;
            topY = 4;
            popupWidth = 85;
            infoGap = 8;
        } else {
            margin = 13;
            topY = 28;
            popupWidth = 120;
            // Layouts at least 176 px wide split the leftover height evenly around the info box.
            // For example, with height 208 and lineHeight 12 (rowPitch = 16), this gives (208 - 26
            // - 76 - 60) / 2 = 23.
            infoGap = (screenHeight - (margin + 13) - (margin + 15 + rowPitch * 3) - (margin + 47)) / 2;
        }
        graphics.setColor(8830439);
        // Description box, 60 px tall, below the three visible rows.
        graphics.fillRect(margin, topY + rowPitch * 3 + infoGap, screenWidth - 2 * margin, 60);
        // cursorOffset is the first visible equipment row. The row equal to equipSlot is repainted
        // in the highlight colour.
        for (int row = this.cursorOffset; row < this.cursorOffset + listRows; row++) {
            graphics.setColor(10275565);
            // Row boxes leave 10 px on the right for the scroll bar.
            graphics.fillRoundRect(margin + 10, topY + (row - this.cursorOffset) * rowPitch, screenWidth - 2 * (margin + 10) - 10, rowHeight, 4, 4);
            graphics.drawRoundRect(margin + 10, topY + (row - this.cursorOffset) * rowPitch, screenWidth - 2 * (margin + 10) - 10, rowHeight, 4, 4);
            if (row == equipSlot) {
                graphics.setColor(5681138);
                graphics.fillRoundRect(margin + 10, topY + (row - this.cursorOffset) * rowPitch, screenWidth - 2 * (margin + 10) - 10, rowHeight, 4, 4);
                graphics.drawRoundRect(margin + 10, topY + (row - this.cursorOffset) * rowPitch, screenWidth - 2 * (margin + 10) - 10, rowHeight, 4, 4);
            }
            // Empty slots leave their row blank.
            if (unit.equips[row] != null && unit.equips[row] != null) {
                graphics.setColor(0);
                graphics.drawString(Equipment.names[GameSaveData.indexOfEquip(unit.equips[row].equipId)], screenWidth / 2, topY + 1 + (row - this.cursorOffset) * rowPitch, 17);
            }
        }
        // There are seven equipment rows and listRows of them are visible. With 3 visible the
        // thumb is 3*100/7 = 42%, and cursorOffset running from 0 to 4 maps the position from 0 to
        // 100. listRows must stay below 7 or the position divides by zero.
        TextUtil.drawScrollBar(graphics, margin + 10 + screenWidth - 2 * (margin + 10) - 10 + 2, topY + 1, 10, rowPitch * 3 - 4, 9869978, 16102736, 7566966, listRows * 100 / 7, this.cursorOffset * 100 / (7 - listRows), 1);
        // The scrolling branch breaks out of this block, so the fixed full-height bar after the
        // loops is drawn only for short lists and for the empty group.
        l1:
        {
            // Popup box three rows tall, over the list.
            if (this.subMode == 9) {
                graphics.setColor(551338);
                graphics.fillRoundRect(margin + 35, topY + 4, popupWidth, rowPitch * 3 + 2, 4, 4);
                graphics.drawRoundRect(margin + 35, topY + 4, popupWidth, rowPitch * 3 + 2, 4, 4);
                graphics.setColor(11983606);
                graphics.fillRoundRect(margin + 36, topY + 5, popupWidth - 2, rowPitch * 3, 4, 4);
                graphics.drawRoundRect(margin + 36, topY + 5, popupWidth - 2, rowPitch * 3, 4, 4);
                for (int i3 = 0; i3 < 3; i3++) {
                    graphics.setColor(8830439);
                    graphics.fillRoundRect(margin + 37, topY + 6 + rowPitch * i3, popupWidth - 14, rowHeight, 4, 4);
                    graphics.drawRoundRect(margin + 37, topY + 6 + rowPitch * i3, popupWidth - 14, rowHeight, 4, 4);
                }
                // both ring slots share one candidate list
                byte group;
                if (this.equipSlot == 6) {
                    group = 5;
                } else {
                    group = this.equipSlot;
                }
                // An empty group offers only the unequip row, highlighted, and forces equipIndex
                // to -1.
                if (GameSaveData.equipIds[group] == null) {
                    equipIndex = -1;
                    graphics.setColor(16777215);
                    graphics.fillRoundRect(margin + 37, topY + 6, popupWidth - 14, rowHeight, 4, 4);
                    graphics.drawRoundRect(margin + 37, topY + 6, popupWidth - 14, rowHeight, 4, 4);
                    graphics.setColor(16711680);
                    graphics.drawString("卸下装备", margin + 35 + popupWidth / 2, topY + 7, 17);
                } else {
                    // Lists of at least popupRows items are shown through a scrolling window of
                    // popupRows rows. Shorter lists are drawn whole, starting with the "卸下装备" row
                    // at -1, so 2 items plus that row fill all 3 boxes.
                    if (GameSaveData.equipIds[group].length >= popupRows) {
                        for (int slot = this.innerScroll; slot < this.innerScroll + popupRows; slot++) {
                            if (slot == highlightIndex) {
                                graphics.setColor(16777215);
                                graphics.fillRoundRect(margin + 37, topY + 6 + rowPitch * (slot - this.innerScroll), popupWidth - 14, rowHeight, 4, 4);
                                graphics.drawRoundRect(margin + 37, topY + 6 + rowPitch * (slot - this.innerScroll), popupWidth - 14, rowHeight, 4, 4);
                            }
                            // While innerScroll is -1 the first visible row is the unequip entry,
                            // and item slot is drawn one row lower.
                            if (this.innerScroll == -1) {
                                if (slot == this.innerScroll) {
                                    graphics.setColor(16711680);
                                    graphics.drawString("卸下装备", margin + 35 + popupWidth / 2, topY + 7, 17);
                                } else {
                                    graphics.setColor(0);
                                    graphics.drawString(Equipment.names[GameSaveData.indexOfEquip(GameSaveData.equipIds[group][slot])], margin + 35 + popupWidth / 2, topY + 7 + rowPitch * (slot + 1), 17);
                                }
                            } else {
                                graphics.setColor(0);
                                graphics.drawString(Equipment.names[GameSaveData.indexOfEquip(GameSaveData.equipIds[group][slot])], margin + 35 + popupWidth / 2, topY + 7 + rowPitch * (slot - this.innerScroll), 17);
                            }
                        }
                        // The scrollbar counts the extra "卸下装备" row, which gives length + 1 rows
                        // in all. With 5 items the thumb is 3*100/6 = 50%, and innerScroll runs
                        // from -1 to 2, so the position runs from 0 to 100. The divisor is at
                        // least 1 because length >= popupRows.
                        TextUtil.drawScrollBar(graphics, margin + 37 + popupWidth - 12, topY + 7, 8, rowPitch * 3 - 4, 9869978, 16102736, 7566966, popupRows * 100 / (GameSaveData.equipIds[group].length + 1), (this.innerScroll + 1) * 100 / (GameSaveData.equipIds[group].length + 1 - popupRows), 1);
                        break l1;
                    }
                    // Short lists start at -1 for the unequip row, and every entry sits one row
                    // down.
                    for (int i3 = -1; i3 < GameSaveData.equipIds[group].length; i3++) {
                        if (i3 == highlightIndex) {
                            graphics.setColor(16777215);
                            graphics.fillRoundRect(margin + 37, topY + 6 + rowPitch * (i3 + 1), popupWidth - 14, rowHeight, 4, 4);
                            graphics.drawRoundRect(margin + 37, topY + 6 + rowPitch * (i3 + 1), popupWidth - 14, rowHeight, 4, 4);
                        }
                        if (i3 == -1) {
                            graphics.setColor(16711680);
                            graphics.drawString("卸下装备", margin + 35 + popupWidth / 2, topY + 7, 17);
                        } else {
                            graphics.setColor(0);
                            graphics.drawString(Equipment.names[GameSaveData.indexOfEquip(GameSaveData.equipIds[group][i3])], margin + 35 + popupWidth / 2, topY + 7 + rowPitch * (i3 + 1), 17);
                        }
                    }
                }
                graphics.setColor(9869978);
                graphics.fillRoundRect(margin + 37 + popupWidth - 12, topY + 7, 8, rowPitch * 3 - 4, 4, 4);
                graphics.setColor(7566966);
                graphics.drawRoundRect(margin + 37 + popupWidth - 12, topY + 7, 8, rowPitch * 3 - 4, 4, 4);
                graphics.setColor(16102736);
                graphics.fillRoundRect(margin + 37 + popupWidth - 12 + 1, topY + 7 + 1, 6, rowPitch * 3 - 4 - 2, 4, 4);
                graphics.drawRoundRect(margin + 37 + popupWidth - 12 + 1, topY + 7 + 1, 6, rowPitch * 3 - 4 - 2, 4, 4);
            }
        }
        graphics.setColor(16777215);

        switch (this.subMode) {
            case 8: {
                if (infoPanel != null) {
                    infoPanel.clear();
                } else {
                    infoPanel = new TextPanel();
                }
                String label = null;
                if (unit.equips[this.equipSlot] != null) {
                    // buildDescription() runs once and its lines stay cached in descriptionLines
                    // until descriptionBuilt is set back to false. Changing equipSlot or equipIndex without
                    // clearing it keeps showing the previous item's lines.
                    if (!this.descriptionBuilt) {
                        descriptionLines = Equipment.buildDescription(unit.equips[this.equipSlot]);
                        this.descriptionBuilt = true;
                    }
                    for (int i3 = 0; i3 < descriptionLines.length; i3++) {
                        infoPanel.addLine(descriptionLines[i3], screenWidth - 2 * (margin + 3), null, Equipment.lineColors[i3]);
                    }
                } else {
                    // An empty slot shows the slot name instead; slots 5 and 6 share the same
                    // label.
                    switch (this.equipSlot) {
                        case 0:
                            label = "武器";
                            break;
                        case 1:
                            label = "帽子";
                            break;
                        case 2:
                            label = "衣服";
                            break;
                        case 3:
                            label = "鞋子";
                            break;
                        case 4:
                            label = "项链";
                            break;
                        case 5:
                            label = "戒指";
                            break;
                        case 6:
                            label = "戒指";
                            break;
                        default:
                            break;
                    }
                    infoPanel.addLine(label, screenWidth - 2 * (margin + 3), null, 15861566);
                }
                // Visible lines are 60 / lineHeight.
                infoPanel.setBounds(margin + 3, topY + rowPitch * 3 + infoGap + 2, screenWidth - 2 * (margin + 3), 60, 60 / TextUtil.lineHeight);
                infoPanel.draw(graphics, infoPanel, this.cursorOffset, true, false);
                return;
            }
            case 9:
                if (infoPanel != null) {
                    infoPanel.clear();
                } else {
                    infoPanel = new TextPanel();
                }
                // Unequip is labelled first, followed by the description of the item that would be
                // removed.
                if (equipIndex == -1) {
                    infoPanel.addLine("卸下装备", screenWidth - 2 * (margin + 3), null, 15861566);
                    if (unit.equips[this.equipSlot] != null) {
                        if (!this.descriptionBuilt) {
                            descriptionLines = Equipment.buildDescription(unit.equips[this.equipSlot]);
                            this.descriptionBuilt = true;
                        }
                        for (int i3 = 0; i3 < descriptionLines.length; i3++) {
                            infoPanel.addLine(descriptionLines[i3], screenWidth - 2 * (margin + 3), null, Equipment.lineColors[i3]);
                        }
                    }
                } else {
                    byte group;
                    if (this.equipSlot == 6) {
                        group = 5;
                    } else {
                        group = this.equipSlot;
                    }
                    // Describes the bag candidate at equipIndex in the slot's group.
                    if (!this.descriptionBuilt) {
                        descriptionLines = Equipment.buildDescription(GameSaveData.equips[group][equipIndex]);
                        this.descriptionBuilt = true;
                    }
                    for (int i3 = 0; i3 < descriptionLines.length; i3++) {
                        infoPanel.addLine(descriptionLines[i3], screenWidth - 2 * (margin + 3), null, Equipment.lineColors[i3]);
                    }
                }
                infoPanel.setBounds(16, topY + rowPitch * 3 + infoGap + 2, screenWidth - 2 * (margin + 3), 60, 60 / TextUtil.lineHeight);
                infoPanel.draw(graphics, infoPanel, this.cursorOffset, true, false);
                break;
        }
    }

    /**
     * Draws the task list (taskPage 0) or the description of the selected task (taskPage 1) in a
     * box below a title.
     */
    private void drawTaskPanel(Graphics graphics) {
        if (infoPanel != null) {
            infoPanel.clear();
        } else {
            infoPanel = new TextPanel();
        }
        int titleY, boxHeight, firstRowY;
        if (screenWidth < 176) {
            titleY = 10;
            // The compact layout fills the height below the title, leaving 16 px at the bottom.
            boxHeight = screenHeight - 10 - TextUtil.lineHeight - 16;
            firstRowY = 10 + TextUtil.lineHeight + 5;
        } else {
            titleY = 27;
            firstRowY = 27 + TextUtil.lineHeight + 5;
            boxHeight = 144 - TextUtil.lineHeight - 6;
        }
        // The number of task rows that fit is set by the box height. With the large layout and
        // lineHeight 12, this is 126 / 13 = 9 rows.
        taskRows = (byte)(boxHeight / (TextUtil.lineHeight + 1));
        if (taskPage == 0) {
            graphics.setColor(0);
            graphics.drawString("任务列表", screenWidth / 2, titleY, 17);
            graphics.setColor(12185077);
            graphics.fillRect(12, titleY + TextUtil.lineHeight + 3, screenWidth - 24, boxHeight);
            if (this.taskNames != null) {
                // Rows past the last task stay empty.
                for (int i4 = 0; i4 < taskRows; i4++) {
                    if (taskScroll + i4 < this.taskNames.length) {
                        // taskScroll is the index of the first visible task and taskRow is the
                        // highlighted row within the window. Their sum is the absolute task index
                        // used for the description.
                        if (i4 == taskRow) {
                            TextUtil.drawOutlined(graphics, this.taskNames[taskScroll + i4], screenWidth / 2, firstRowY + i4 * (TextUtil.lineHeight + 1), 16711680, 16777215, 17);
                        } else {
                            graphics.setColor(0);
                            graphics.drawString(this.taskNames[taskScroll + i4], screenWidth / 2, firstRowY + i4 * (TextUtil.lineHeight + 1), 17);
                        }
                    }
                }
                // Anchor 33 (BOTTOM | HCENTER) puts the up arrow just above the first row.
                if (taskScroll > 0 && this.arrowImage != null) {
                    TextUtil.drawFrame(graphics, this.arrowImage, 10, 7, 0, screenWidth / 2, firstRowY - this.arrowOffset, 33, 0);
                }
                // The down arrow shows only when the list is longer than the window and the
                // selection is not the last task.
                if (this.taskNames.length > taskRows && taskScroll + taskRow < this.taskNames.length - 1) {
                    TextUtil.drawFrame(graphics, this.arrowImage, 10, 7, 1, screenWidth / 2, titleY + TextUtil.lineHeight + 3 + boxHeight + this.arrowOffset, 17, 0);
                    return;
                }
            }
        } else if (taskPage == 1) {
            graphics.setColor(0);
            graphics.drawString("任务说明", screenWidth / 2, titleY, 17);
            graphics.setColor(12185077);
            graphics.fillRect(12, titleY + TextUtil.lineHeight + 3, screenWidth - 24, boxHeight);
            // taskNames skips ids with no name, so its rows match activeTasks only when every
            // active id has one; the description is looked up from the activeTasks entry at the
            // same absolute index.
            infoPanel.addLine(GameSaveData.taskDescs[GameSaveData.indexOfTask(GameSaveData.activeTasks[taskRow + taskScroll])], screenWidth - 32, null, 0);
            infoPanel.setBounds(16, titleY + TextUtil.lineHeight + 5, screenWidth - 32, boxHeight, boxHeight / TextUtil.lineHeight);
            // cursorOffset scrolls the description.
            infoPanel.draw(graphics, infoPanel, cursorOffset, true, false);
        }
    }

    /**
     * Draws fusion: either a message that nothing can be socketed, or the two labelled names, the
     * material list and a description or result box chosen by socketPage.
     */
    private void drawFusionPanel(Graphics graphics) {
        // Here otherCount counts fusionItems. It is reset on every paint and stays 0 while
        // GameSaveData.items is null, even if fusionItems is set.
        otherCount = 0;
        if (GameSaveData.items != null) {
            if (fusionItems == null) {
                otherCount = 0;
            } else {
                otherCount = (short)fusionItems.length;
            }
        }
        // Outside socketPage 1, nothing is drawn without equipment to socket except this message.
        if (this.socketPage != 1 && socketEquip == null) {
            StringBuffer buffer;
            (buffer = new StringBuffer()).append("没有可镶嵌的装备");
            // The message always starts with the no-equipment part, so when materials are also
            // missing the joining word is added before the material part.
            if (otherCount == 0) {
                short len;
                if ((len = (short)buffer.length()) > 0) {
                    buffer.append(",也");
                }
                buffer.append("没有可镶嵌的材料");
            }
            buffer.append(",不能进行融合操作！");
            graphics.setColor(14373656);
            String[] wrapped = TextUtil.wrapText(buffer.toString(), screenWidth - 50);
            for (int i1 = 0; i1 < wrapped.length; i1++) {
                graphics.drawString(wrapped[i1], 25, screenHeight / 4 + i1 * TextUtil.lineHeight, 20);
            }
            return;
        }
        byte rowHeight = (byte)(TextUtil.lineHeight + 2);
        byte rowPitch = (byte)(TextUtil.lineHeight + 4);
        if (screenWidth < 176) {
            fusionX = 5;
            fusionY = 5;
        } else {
            fusionX = 23;
            fusionY = 23;
        }
        if (this.weaponWords == null) {
            this.weaponWords = Images.load("/tp/weaponWords.gf");
        }
        if (this.weaponWords != null) {
            // Frames 0 and 2 label the equipment name at fusionY and the material name 18 px
            // below.
            TextUtil.drawFrame(graphics, this.weaponWords, 25, 13, 0, fusionX + 2, fusionY + 2, 20, 0);
            TextUtil.drawFrame(graphics, this.weaponWords, 25, 13, 2, fusionX + 2, fusionY + 20, 20, 0);
        }
        // Three row boxes for the material list, 42 px below the origin.
        for (int i1 = 0; i1 < 3; i1++) {
            graphics.setColor(10275565);
            graphics.fillRoundRect(fusionX, fusionY + 42 + i1 * rowPitch, screenWidth - 2 * fusionX - 10, rowHeight, 4, 4);
            graphics.drawRoundRect(fusionX, fusionY + 42 + i1 * rowPitch, screenWidth - 2 * fusionX - 10, rowHeight, 4, 4);
        }
        if (otherCount > 0) {
            for (int i1 = 0; i1 < maxSlots; i1++) {
                // Rows past the last material are left empty.
                if (i1 + listOffset < otherCount) {
                    int itemRow = -1;
                    // Every id in fusionItems must have a row in GameSaveData.items. Otherwise itemRow
                    // stays -1 and the count lookup below throws. Column 0 holds the id and column
                    // 1 holds the count shown after " X".
                    for (int i3 = 0; i3 < GameSaveData.items.length; i3++) {
                        if (GameSaveData.items[i3][0] == fusionItems[i1 + listOffset]) {
                            itemRow = i3;
                            break;
                        }
                    }
                    // Names come from itemNames through the material's table index.
                    int itemIdx = GameSaveData.indexOfItem(fusionItems[i1 + listOffset]);
                    if (i1 == selectedSlot) {
                        TextUtil.drawOutlined(graphics, new StringBuffer().append(GameSaveData.itemNames[itemIdx]).append(" X").append(GameSaveData.items[itemRow][1]).toString(), fusionX + 7, fusionY + 43 + rowPitch * selectedSlot, 16711680, 16777215, 20);
                    } else {
                        graphics.setColor(8401696);
                        graphics.drawString(new StringBuffer().append(GameSaveData.itemNames[itemIdx]).append(" X").append(GameSaveData.items[itemRow][1]).toString(), fusionX + 7, fusionY + 43 + rowPitch * i1, 20);
                    }
                }
                // The bar shows only with more materials than rows: 5 materials and 3 rows give a
                // 60 thumb, and listOffset 1 places it at 1 * 100 / 2 = 50.
                if (otherCount > maxSlots) {
                    TextUtil.drawScrollBar(graphics, screenWidth - fusionX - 10 + 2, fusionY + 43, 10, rowPitch * 3 - 4, 9869978, 16102736, 7566966, maxSlots * 100 / otherCount, listOffset * 100 / (otherCount - maxSlots), 1);
                }
            }
        }
        graphics.setColor(2965085);
        // Names of the chosen equipment and, when heldGem is positive, of the chosen material.
        if (socketEquip != null) {
            graphics.drawString(Equipment.names[GameSaveData.indexOfEquip(socketEquip.equipId)], fusionX + 40, fusionY, 20);
        }
        if (heldGem > 0) {
            graphics.drawString(GameSaveData.itemNames[GameSaveData.indexOfItem(heldGem)], fusionX + 40, fusionY + 18, 20);
        }
        int boxX, boxBottom;
        if (screenWidth < 176) {
            boxX = 5;
            boxBottom = screenHeight - 5;
        } else {
            boxX = 13;
            boxBottom = 171;
        }
        graphics.setColor(8830439);
        // This is the height of the description box. With the large layout and lineHeight 12 it is
        // 171 - 65 - 48 - 4 = 54, which holds 4 text lines.
        int boxHeight = boxBottom - (fusionY + 42) - rowPitch * 3 - 4;
        // Description box below the three rows, spanning the width minus both insets.
        graphics.fillRoundRect(boxX, fusionY + 44 + rowPitch * 3, screenWidth - boxX * 2, boxHeight, 6, 6);
        graphics.drawRoundRect(boxX, fusionY + 44 + rowPitch * 3, screenWidth - boxX * 2, boxHeight, 6, 6);
        switch (this.socketPage) {
            case 0:
                // Material page: describes fusionItems[selectedSlot + listOffset] with boxHeight /
                // lineHeight visible lines.
                if (otherCount > 0) {
                    StringBuffer buffer = new StringBuffer();
                    int itemIdx = GameSaveData.indexOfItem(fusionItems[selectedSlot + listOffset]);
                    buffer.append(GameSaveData.itemDescs[itemIdx]);
                    confirmLines = TextUtil.wrapText(buffer.toString(), screenWidth - 2 * (boxX + 2));
                    TextUtil.drawTextBox(graphics, confirmLines, boxX + 2, fusionY + 45 + rowPitch * 3, screenWidth - 2 * (boxX + 2), 10, boxHeight / TextUtil.lineHeight, 7155463, null, false);
                    confirmLines = null;
                    return;
                }
                break;
            case 1: {
                StringBuffer buffer = new StringBuffer();
                // Each known fuseStatus[0] value has one message; other values leave the text
                // empty.
                switch (fuseStatus[0]) {
                    case -2: {
                        buffer.append("镶嵌次数已满");
                        break;
                    }
                    case -1: {
                        buffer.append("材料不足或没选择融合装备");
                        break;
                    }
                    case 0: {
                        buffer.append("不成功，每件装备只能有一个技能");
                        break;
                    }
                    case 1: {
                        buffer.append("恭喜，融合成功！");
                        break;
                    }
                    default:
                        break;
                }
                confirmLines = TextUtil.wrapText(buffer.toString(), screenWidth - 2 * (boxX + 2));
                // Result text uses boxHeight / lineHeight visible lines, like the material page.
                TextUtil.drawTextBox(graphics, confirmLines, boxX + 2, fusionY + 45 + rowPitch * 3, screenWidth - 2 * (boxX + 2), 10, boxHeight / TextUtil.lineHeight, 16711680, null, false);
                confirmLines = null;
                break;
            }
        }
    }

  /**
   * skillShopStep 1 draws the skill list with price and details. Steps 2, 3 and 4 draw the
   * hero-plus-pets list; 3 adds a learn-skill confirmation over it and 4 a message box. pets
   * may be null, which leaves only the hero row.
   */
  private void drawSkillShop(Graphics g, LevelBuffer[] pets) {
    // Line height as a byte, used as the row spacing below.
    byte lw = (byte) TextUtil.lineHeight;
    if (skillShopStep == 1) {
      int listX, listY, panelY, panelHeight;
      if (screenWidth < 176) {
        listX = 3;
        listY = 5;
        panelY = 5;
        panelHeight = screenHeight - panelY;
      } else {
        listX = 13;
        listY = 25;
        panelY = 25;
        panelHeight = 172;
      }
      rowCount = 3;
      for (int i = 0; i < rowCount; i++) {
        // Rows past the end of shopItems are skipped.
        if (i + shopScroll >= shopItems.length) {
          continue;
        }
        int skillIndex = GameSaveData.indexOfSkill(shopItems[shopScroll + i][0]);
        // The selected skill is outlined; rows step by one line height without gaps.
        if (i == cursorIndex) {
          TextUtil.drawOutlined(g, MonsterData.names[skillIndex], screenWidth / 2, listY
              + i * lw, 0x91cf3f, 0x2d3e5d, Graphics.HCENTER | Graphics.TOP);
        } else {
          g.setColor(0x000000);
          g.drawString(MonsterData.names[skillIndex], screenWidth / 2, listY
              + i * lw, Graphics.HCENTER | Graphics.TOP);
        }
      }

      // The price of the selected skill and the money line share the line below the three rows;
      // the price starts at the centre.
      g.setColor(0x000000);
      g.drawString("价格" + shopItems[shopScroll + cursorIndex][1], screenWidth / 2,
          panelY + 5 + lw * 3, Graphics.LEFT | Graphics.TOP);

      g.drawString("金钱" + GameSaveData.money, listX,
          panelY + 5 + lw * 3, Graphics.LEFT | Graphics.TOP);
      g.setColor(0x86bde7);
      // Description box below four rows; its height is panelHeight - 30 - 4 * lw - 4, e.g. 172 -
      // 30 - 48 - 4 = 90 at lineHeight 12.
      g.fillRoundRect(listX, panelY + 5 + lw * 4 + 2, screenWidth
              - 2 * listX, panelHeight - 30 - lw * 4 - 4, 6,
          6);
      g.drawRoundRect(listX, panelY + 5 + lw * 4 + 2, screenWidth
              - 2 * listX, panelHeight - 30 - lw * 4 - 4, 6,
          6);

      String elementLabel = null;
      // Table index of the selected skill, used for the element label, the requirement and the
      // description.
      int skillIndex = GameSaveData.indexOfSkill(shopItems[shopScroll + cursorIndex][0]);

      // Element codes 0 to 4 each select one of five labels for the requirement line.
      if (skillIndex >= 0) {
        if (MonsterData.element[skillIndex] == 0) {
          elementLabel = "公共系";
        } else if (MonsterData.element[skillIndex] == 1) {
          elementLabel = "地系专属";
        } else if (MonsterData.element[skillIndex] == 2) {
          elementLabel = "水系专属";
        } else if (MonsterData.element[skillIndex] == 3) {
          elementLabel = "火系专属";
        } else if (MonsterData.element[skillIndex] == 4) {
          elementLabel = "风系专属";
        }
      }

      // Requirement line: the element label followed by the minimum level, so minLevel 10 puts 10
      // into the sentence.
      String requirement = elementLabel + "，学习需等级" + MonsterData.minLevel[skillIndex] + "级";

      if (infoPanel != null) {
        infoPanel.clear();
      } else {
        infoPanel = new TextPanel();
      }

      // The description is added before the requirement line so it appears above it.
      if (MonsterData.descriptions[skillIndex] != null) {
        // The description goes in only when the skill has one.
        infoPanel.addLine(MonsterData.descriptions[skillIndex], screenWidth - 2
            * (listX + 2), null, 0);
      }
      infoPanel.addLine(requirement, screenWidth - 2
          * (listX + 2), null, 0xe98901);

      // Visible lines are the box height over lineHeight, e.g. 90 / 12 = 7.
      infoPanel.setBounds(listX + 2, panelY + 5 + lw * 4 + 3, screenWidth
              - 2 * (listX + 2), panelHeight - 30 - lw * 4 - 4,
          (panelHeight - 30 - lw * 4 - 4) / TextUtil.lineHeight);
      infoPanel.draw(g, infoPanel, cursorOffset, true, true);

    } else if (skillShopStep == 2 || skillShopStep == 4
        || skillShopStep == 3) {
      int listX, listY;
      if (screenWidth < 176) {
        listX = 3;
        listY = 5;
      } else {
        listX = 19;
        listY = 33;
      }

      // Three background boxes at 43 px pitch.
      for (int i = 0; i < 3; i++) {
        g.setColor(0x86bde7);
        g.fillRoundRect(listX, listY + i * 43, screenWidth - 2
            * listX, 40, 4, 4);
        g.drawRoundRect(listX, listY + i * 43, screenWidth - 2
            * listX, 40, 4, 4);
      }

      // The hero plus one row per pet; a null pets array leaves only the hero.
      int lineNum = 1;// 默认为1
      if (pets != null) {
        lineNum += pets.length;
      }

      for (int i = 0; i < visibleRows; i++) {
        if (i + scrollOffset < lineNum) {
          // A white box marks the selected row.
          if (i == selectedRow) {
            g.setColor(0xffffff);
            g.fillRoundRect(listX, listY + 43 * selectedRow, screenWidth
                - 2 * listX, 40, 4, 4);
            g.drawRoundRect(listX, listY + 43 * selectedRow, screenWidth
                - 2 * listX, 40, 4, 4);
          }

          g.setColor(0x05498d);
          // Absolute row 0 is always heroes[0]; any row n > 0 shows pets[n - 1]. Because of
          // this offset, scrollOffset and selectedRow count the hero as one row.
          if (i + scrollOffset == 0) {
            g.drawString(heroes[0].name, listX + 2,
                listY + 2 + i * 43,
                Graphics.LEFT | Graphics.TOP);

            boolean isFirst = false;// 是否已画出第一个图标
            for (int t = 0; t < heroes[0].actionIds.length; t++) {
              if (heroes[0].actionIds[t] > 0) {
                if (!isFirst) {
                  TextUtil.drawFrame(g, attributeIcons, 14, 14, t, listX + 4
                      * TextUtil.font.stringWidth("宠") + 7, listY + 2,
                      Graphics.LEFT | Graphics.TOP, 0);
                  TextUtil.drawNumber(g, heroes[0].actionIds[t], listX
                      + 4 * TextUtil.font.stringWidth("宠") + 7
                      + attributeIcons.getWidth() / 4 + 2, listY + 2,
                      bigDigits, 7, 11,
                      Graphics.LEFT | Graphics.TOP);
                  isFirst = true;

                } else {
                  TextUtil.drawFrame(g, attributeIcons, 14, 14, t, listX + 4
                              * TextUtil.font.stringWidth("宠") + 7
                              + attributeIcons.getWidth() / 4 + 2 + 7
                              + 3, listY + 2, Graphics.LEFT | Graphics.TOP,
                      0);
                  TextUtil.drawNumber(g, heroes[0].actionIds[t], listX + 4
                          * TextUtil.font.stringWidth("宠") + 7
                          + attributeIcons.getWidth() / 4 + 2 + 7 + 3
                          + attributeIcons.getWidth() / 4 + 2, listY + 2,
                      bigDigits, 7, 11, Graphics.LEFT | Graphics.TOP);
                }
              }

            }

            // The level image and stats[0] go on the hero's second line in both layouts.
            g.drawImage(levelImage, listX + 2, listY + 2 + TextUtil.lineHeight + 1,
                Graphics.LEFT | Graphics.TOP);
            TextUtil.drawNumber(g, heroes[0].stats[0], listX + 2
                + levelImage.getWidth() + 5,
                listY + 2 + TextUtil.lineHeight + 1, bigDigits, 7, 11,
                Graphics.LEFT | Graphics.TOP);

            // Only the wide layout shows the HP label and fraction for the hero.
            if (screenWidth >= 176) {
              TextUtil.drawFrame(g, buttonGlyphs, 24, 11, 0, listX + 2
                  + levelImage.getWidth() + 5 + 24, listY + 2
                  + TextUtil.lineHeight + 1, Graphics.LEFT
                  | Graphics.TOP, 0);
              TextUtil.drawNumber(g, heroes[0].stats[3], listX + levelImage.getWidth()
                  + 5 + 72 + 1, listY + 2 + TextUtil.lineHeight + 2, smallDigits,
                  7, 10, Graphics.RIGHT | Graphics.TOP);
              // Cuts the 5x10 cell at x 70 of smallDigits and places it between the right-aligned
              // stats[3] and the left-aligned stats[16], so the two numbers sit either side of it.
              g.drawRegion(smallDigits, 70, 0, 5, 10, 0, listX + 2
                  + levelImage.getWidth() + 5 + 72 + 2, listY + 2
                  + TextUtil.lineHeight + 2, Graphics.LEFT | Graphics.TOP);
              TextUtil.drawNumber(g, heroes[0].stats[16], listX + 2
                  + levelImage.getWidth() + 5 + 72 + 2 + 9, listY + 2
                  + TextUtil.lineHeight + 2, smallDigits, 7, 10,
                  Graphics.LEFT | Graphics.TOP);
            }
          } else {
            g.drawString(pets[i + scrollOffset - 1].name,
                listX + 2, listY + 2 + i * 43, Graphics.LEFT
                    | Graphics.TOP);

            // The compact layout puts element icons on the second line and the level image with
            // stats[0] on the first. The wide layout does the reverse and also shows stats[1] and
            // stats[2].
            if (screenWidth < 176) {
              boolean isFirst = false;// 是否已画出第一个图标
              for (int t = 0; t < pets[i + scrollOffset - 1].elements.length; t++) {
                if (pets[i + scrollOffset - 1].elements[t] > 0) {
                  if (!isFirst) {
                    TextUtil.drawFrame(g, attributeIcons, 14, 14, t,
                        listX + 2, listY + 2 + TextUtil.lineHeight + 1 + i
                            * 43, Graphics.LEFT | Graphics.TOP,
                        0);

                    TextUtil.drawNumber(g, pets[i + scrollOffset - 1].elements[t], listX
                        + 2 + attributeIcons.getWidth() / 4 + 2, listY + 2
                        + TextUtil.lineHeight + 1 + i * 43,
                        bigDigits, 7, 11, Graphics.LEFT | Graphics.TOP);
                    isFirst = true;
                  } else {
                    TextUtil.drawFrame(g, attributeIcons, 14, 14, t, listX + 2
                            + attributeIcons.getWidth() / 4 + 2 + 7 + 3,
                        listY + 2 + TextUtil.lineHeight + 1 + i * 43,
                        Graphics.LEFT | Graphics.TOP, 0);

                    TextUtil.drawNumber(g, pets[i + scrollOffset - 1].elements[t],
                        listX + 2 + attributeIcons.getWidth()
                            / 4 + 2 + 7 + 3 + attributeIcons.getWidth()
                            / 4 + 2, listY + 2 + TextUtil.lineHeight + 1
                            + i * 43, bigDigits, 7, 11,
                        Graphics.LEFT | Graphics.TOP);
                  }
                }
              }

              g.drawImage(levelImage, listX + 4
                  * TextUtil.font.stringWidth("宠") + 7, listY
                  + 2 + i * 43, Graphics.LEFT
                  | Graphics.TOP);

              TextUtil.drawNumber(g, pets[i + scrollOffset - 1].points[0], listX + 4
                  * TextUtil.font.stringWidth("宠") + 7
                  + levelImage.getWidth() + 5, listY + 2
                  + i * 43, bigDigits, 7, 11,
                  Graphics.LEFT | Graphics.TOP);

            } else {
              boolean isFirst = false;// 是否已画出第一个图标
              for (int t = 0; t < pets[i + scrollOffset - 1].elements.length; t++) {
                if (pets[i + scrollOffset - 1].elements[t] > 0) {
                  if (!isFirst) {
                    TextUtil.drawFrame(g, attributeIcons, 14, 14, t, listX + 4
                                * TextUtil.font.stringWidth("宠") + 7,
                        listY + 2 + i * 43,
                        Graphics.LEFT | Graphics.TOP, 0);

                    TextUtil.drawNumber(g, pets[i + scrollOffset - 1].elements[t], listX
                            + 4 * TextUtil.font.stringWidth("宠") + 7
                            + attributeIcons.getWidth() / 4 + 2,
                        listY + 2 + i * 43, bigDigits, 7, 11,
                        Graphics.LEFT | Graphics.TOP);
                    isFirst = true;
                  } else {
                    TextUtil.drawFrame(g, attributeIcons, 14, 14, t, listX + 4
                                * TextUtil.font.stringWidth("宠") + 7
                                + attributeIcons.getWidth() / 4 + 2 + 7
                                + 3,
                        listY + 2 + i * 43,
                        Graphics.LEFT | Graphics.TOP, 0);

                    TextUtil.drawNumber(g, pets[i + scrollOffset - 1].elements[t],
                        listX + 4 * TextUtil.font.stringWidth("宠") + 7
                            + attributeIcons.getWidth() / 4 + 2 + 7 + 3
                            + attributeIcons.getWidth() / 4 + 2,
                        listY + 2 + i * 43, bigDigits, 7, 11,
                        Graphics.LEFT | Graphics.TOP);
                  }
                }
              }

              g.drawImage(levelImage, listX + 2, listY + 2 + TextUtil.lineHeight
                  + 1 + i * 43, Graphics.LEFT | Graphics.TOP);

              TextUtil.drawNumber(g, pets[i + scrollOffset - 1].points[0], listX + 2
                  + levelImage.getWidth() + 5,
                  listY + 2 + TextUtil.lineHeight + 1 + i * 43, bigDigits, 7,
                  11, Graphics.LEFT | Graphics.TOP);

              TextUtil.drawFrame(g, buttonGlyphs, 24, 11, 0, listX + 2
                  + levelImage.getWidth() + 5 + 24, listY + 2
                  + TextUtil.lineHeight + 1 + i * 43, Graphics.LEFT | Graphics.TOP,
                  0);
              TextUtil.drawNumber(g, pets[i + scrollOffset - 1].points[1], listX + levelImage.getWidth()
                  + 5 + 72 + 1, listY + 2 + TextUtil.lineHeight + 2 + i * 43,
                  smallDigits, 7, 10, Graphics.RIGHT | Graphics.TOP);
              g.drawRegion(smallDigits, 70, 0, 5, 10, 0, listX + 2
                      + levelImage.getWidth() + 5 + 72 + 2, listY + 2
                      + TextUtil.lineHeight + 2 + i * 43,
                  Graphics.LEFT | Graphics.TOP);
              TextUtil.drawNumber(g, pets[i + scrollOffset - 1].points[2], listX
                  + 2 + levelImage.getWidth() + 5 + 72 + 2 + 9, listY + 2
                  + TextUtil.lineHeight + 2 + i * 43, smallDigits, 7, 10,
                  Graphics.LEFT | Graphics.TOP);
            }
          }
        }
      }
      // Arrows as in the pet list: up when scrolled, down while the selection is not the last row.
      if (scrollOffset > 0) {
        TextUtil.drawFrame(g, arrowImage, 10, 7, 0, screenWidth / 2, listY
                - 4 - arrowOffset, Graphics.BOTTOM | Graphics.HCENTER,
            0);
      }
      if (selectedRow + scrollOffset < lineNum - 1) {
        TextUtil.drawFrame(g, arrowImage, 10, 7, 1, screenWidth / 2, listY
            + 129 + arrowOffset, Graphics.TOP | Graphics.HCENTER,
            0);
      }

      // Message step: description wrapped into the popup with an exit hint.
      if (skillShopStep == 4) {

        drawPanel(g, 20, 57, screenWidth - 40, 3 * TextUtil.lineHeight
            + 14);

        g.setColor(0x000000);
        String[] lines = TextUtil.wrapText(description, screenWidth - 50);
        for (int i = 0; i < lines.length; i++) {
          g.drawString(lines[i], screenWidth / 2, 64
              + i * TextUtil.lineHeight, Graphics.HCENTER | Graphics.TOP);

        }
        g.setColor(0xff0000);
        g.drawString("任意键退出", screenWidth / 2, 64 + 2
            * TextUtil.lineHeight, Graphics.HCENTER | Graphics.TOP);
      } else if (skillShopStep == 3) {
        // The confirmation step names the selected skill; the yes and no sides swap for the listed
        // device models.
        int skillIndex = GameSaveData.indexOfSkill(shopItems[shopScroll + cursorIndex][0]);
        drawPanel(g, 20, 57, screenWidth - 40, 3 * TextUtil.lineHeight
            + 14);

        g.setColor(0x000000);
        g.drawString("习得技能?", screenWidth / 2, 64,
            Graphics.HCENTER | Graphics.TOP);
        if (GameConfig2.model.equals("E2")|| GameConfig2.model.equals("E398")|| GameConfig2
            .model.equals("L6")|| GameConfig2.model.equals("L7")
            || GameConfig2.model.equals("K1")|| GameConfig2.model.equals("V8")) {
          g.drawString("否", 28, 64 + 2 * TextUtil.lineHeight,
              Graphics.LEFT | Graphics.TOP);
          g.drawString("是", screenWidth - 28, 64 + 2
              * TextUtil.lineHeight, Graphics.RIGHT | Graphics.TOP);
        } else {
          g.drawString("是", 28, 64 + 2 * TextUtil.lineHeight,
              Graphics.LEFT | Graphics.TOP);
          g.drawString("否", screenWidth - 28, 64 + 2
              * TextUtil.lineHeight, Graphics.RIGHT | Graphics.TOP);
        }

        g.setColor(0xff0000);
        TextUtil.drawOutlined(g, MonsterData.names[skillIndex], screenWidth / 2,
            64 + TextUtil.lineHeight, 0xff0000, 0xfff260,
            Graphics.HCENTER | Graphics.TOP);
      }
    }
  }

  /**
   * Nothing is drawn until shopItems is set. Unlike drawSkillShop, this writes the listX and listY
   * fields.
   */
  private void drawShop(Graphics g) {
    // Nothing is drawn until a shop list is loaded.
    if (shopItems == null) {
      return;
    }
    int panelHeight;
    if( screenWidth < 176) {
      // The compact layout uses nearly the full height for the panel.
      listX = 4;
      listY = 5;
      panelHeight = screenHeight - 10;
    } else {
      listX = 12;
      listY = 25;
      panelHeight = 171;
    }
    g.setColor(0x000000);
    byte lw = (byte) TextUtil.lineHeight;
    // Four list rows for this screen; the shared rowCount keeps this value until another screen
    // sets it.
    rowCount = 4;
    for (int i = 0; i < rowCount; i++) {
      if (i >= shopItems.length) {
        continue;
      }
      // Names come from the item or equipment table depending on actionType, left-aligned at x 16;
      // the cursor row is outlined.
      if (actionType == 1) {
        if (i == cursorIndex) {
          TextUtil.drawOutlined(g, GameSaveData.itemNames[GameSaveData
                  .indexOfItem(shopItems[shopScroll
                      + i][0])], 16,
              listY + i
                  * lw, 0xfbe865, 0xdb882e, Graphics.LEFT | Graphics.TOP);
        } else {
          g.setColor(0x000000);
          g.drawString(GameSaveData.itemNames[GameSaveData.indexOfItem(shopItems[shopScroll
              + i][0])], 16, listY + i * lw,
              Graphics.LEFT | Graphics.TOP);
        }
      } else if (actionType == 2) {
        if (i == cursorIndex) {
          TextUtil.drawOutlined(g, Equipment.names[GameSaveData
                  .indexOfEquip(shopItems[shopScroll + i][0])], 16,
              listY + i
                  * lw, 0xfbe865, 0xdb882e, Graphics.LEFT | Graphics.TOP);
        } else {
          g.setColor(0x000000);
          g.drawString(Equipment.names[GameSaveData
              .indexOfEquip(shopItems[shopScroll + i][0])], 16, listY
              + i * lw, Graphics.LEFT | Graphics.TOP);

        }
      }
    }
    g.setColor(0x000000);
    // Arrows and the quantity mark the cursor row on the right; the quantity is right-aligned at
    // screenWidth - 18, e.g. 158.
    g.drawString("<", screenWidth - 23 - 10, listY + cursorIndex
        * TextUtil.lineHeight, Graphics.TOP | Graphics.HCENTER);
    g.drawString(">", screenWidth - 2 - 10, listY + cursorIndex
        * TextUtil.lineHeight, Graphics.TOP | Graphics.HCENTER);

    g.setColor(0xff0000);
    g.drawString("" + quantity, screenWidth - 8 - 10,
        listY + cursorIndex * TextUtil.lineHeight, Graphics.RIGHT
            | Graphics.TOP);

    g.setColor(0x86bde7);
    // The description box starts under five rows; at lineHeight 12 in the wide layout its height
    // is 171 - (25 + 60 + 3) = 83.
    g.fillRoundRect(listX, listY + 5 * TextUtil.lineHeight + 2, screenWidth
            - 2 * listX, panelHeight - (listY + 5 * TextUtil.lineHeight + 3), 4, 4);
    g.drawRoundRect(listX, listY + 5 * TextUtil.lineHeight + 2, screenWidth
            - 2 * listX, panelHeight - (listY + 5 * TextUtil.lineHeight + 3), 4, 4);
    g.setColor(0xc74d27);
    // Money and the price line share the line below the four rows.
    g.drawString("金钱:" + GameSaveData.money, listX, listY + 4 * TextUtil.lineHeight + 1,
        Graphics.LEFT | Graphics.TOP);

    // With quantity 0 the unit price shows; otherwise the total, so price 25 with quantity 4 shows
    // 100.
    if (this.quantity == 0) {
      g.drawString("单价:" + shopItems[shopScroll + cursorIndex][1],
          screenWidth / 2 + 12, listY + 4 * TextUtil.lineHeight + 1, Graphics.LEFT
              | Graphics.TOP);
    } else {
      g.drawString("总价:" + shopItems[shopScroll + cursorIndex][1]
              * this.quantity, screenWidth / 2 + 12,
          listY + 4 * TextUtil.lineHeight + 1, Graphics.LEFT | Graphics.TOP);
    }

    g.setColor(0x000000);
    if (actionType == 1) {
      if (actionMode == 0) {

        StringBuffer sb = new StringBuffer();
        // A price of 0 or less, as given to ids not in the table, adds the not-for-sale note.
        if (shopItems[shopScroll + cursorIndex][1] > 0) {
          sb.append(GameSaveData.itemDescs[GameSaveData.indexOfItem(shopItems[shopScroll
              + cursorIndex][0])]);
        } else {
          sb.append(GameSaveData.itemDescs[GameSaveData.indexOfItem(shopItems[shopScroll
              + cursorIndex][0])]
              + "(非卖品)");
        }
        // The owned count is appended only when positive.
        if (actionType == 1 && ownedCounts[shopScroll + cursorIndex] > 0) {
          sb.append("(已拥有" + ownedCounts[shopScroll + cursorIndex] + "个)");
        }

        if (infoPanel != null) {
          infoPanel.clear();
        } else {
          infoPanel = new TextPanel();
        }

        // Text wraps at screenWidth - 24.
        infoPanel.addLine(sb.toString(), screenWidth
                - 24, null, 0);
        infoPanel.setBounds(listX + 2, listY + 5 * TextUtil.lineHeight + 3,
            screenWidth - 2 * (listX + 2), panelHeight
                - (listY + 5 * TextUtil.lineHeight + 3), (panelHeight
                - (listY + 5 * TextUtil.lineHeight + 3))
                / TextUtil.lineHeight);
        // Visible lines are the box height over lineHeight, e.g. 83 / 12 = 6.
        infoPanel.draw(g, infoPanel, cursorOffset, true,
            true);

      }
    } else if (actionType == 2) {
      if (actionMode == 0) {
        StringBuffer sb = new StringBuffer();
        // Equipment rows are described from Equipment.descriptions.
        sb.append(Equipment.descriptions[GameSaveData
            .indexOfEquip(shopItems[shopScroll + cursorIndex][0])]);

        if (actionType == 2 && ownedCounts[shopScroll + cursorIndex] > 0) {
          sb.append("(已拥有" + ownedCounts[shopScroll + cursorIndex] + "个)");
        }

        if (infoPanel != null) {
          infoPanel.clear();
        } else {
          infoPanel = new TextPanel();
        }

        infoPanel.addLine(sb.toString(), screenWidth
                - 24, null, 0);
        infoPanel.setBounds(listX + 2, listY + 5 * TextUtil.lineHeight + 3,
            screenWidth - 2 * (listX + 2), panelHeight
                - (listY + 5 * TextUtil.lineHeight + 3), (panelHeight
                - (listY + 5 * TextUtil.lineHeight + 3))
                / TextUtil.lineHeight);
        infoPanel.draw(g, infoPanel, cursorOffset, true, true);
      }
    }
    // The buy confirmation replaces the description in the same box.
    if (actionMode != 0) {
      if (actionMode == 1) {
        StringBuffer sb = new StringBuffer();
        if (infoPanel != null) {
          infoPanel.clear();
        } else {
          infoPanel = new TextPanel();
        }
        // The same product, price * quantity, picks between the buy prompt and the offer to buy
        // money. A total equal to money still counts as affordable.
        if (shopItems[shopScroll + cursorIndex][1] * quantity <= GameSaveData.money) {

          sb.append("是否买入？");
        } else {
          sb.append("当前金钱不足，是否购买金钱？");
        }
        // The prompt wraps at screenWidth - 24 in the same box as the description.
        infoPanel.addLine(sb + "", screenWidth - 24, null,
            0);
        infoPanel.setBounds(listX + 2, listY + 5 * TextUtil.lineHeight + 3,
            screenWidth - 2 * (listX + 2), panelHeight
                - (listY + 5 * TextUtil.lineHeight + 3), (panelHeight
                - (listY + 5 * TextUtil.lineHeight + 3))
                / TextUtil.lineHeight);
        infoPanel.draw(g, infoPanel, cursorOffset, true,
            true);

      }
    }

    // Full-bag message, wrapped at screenWidth - 40 and drawn under the list.
    if (actionMode == 2) {
      g.setColor(0xc24b27);
      String message = "背包已满或物品数量达到上限";
      String[] lines = TextUtil.wrapText(message, "\r\n",screenWidth - 40);
      for (int i = 0; i < lines.length; i++) {
        g.drawString(lines[i], listX + 2, listY + 5 * TextUtil.lineHeight + 3 + TextUtil.lineHeight * i,Graphics.LEFT | Graphics.TOP);
      }
    }

  }

    /**
     * Menu entries 0..4 open modes 2, 3, 4, 8 and 6. Clearing loaded makes enterState rebuild the
     * screen for the new mode.
     */
    public final void applyMenuSelection() {
        this.loaded = false;
        this.activeMenuItem = this.menuIndex;
        switch (this.activeMenuItem) {
            case 0:
                this.displayMode = 2;
                break;
            case 1:
                this.displayMode = 3;
                break;
            case 2:
                this.displayMode = 4;
                break;
            case 3:
                this.displayMode = 8;
                break;
            case 4:
                this.displayMode = 6;
                break;
        }
        enterState();
    }

    /**
     * Switches to the mode that modeLinks gives for displayMode under key 8, then re-enters it; a
     * result of 0 or less leaves the mode unchanged and enterState is not called.
     */
    public final void advanceMode() {
        byte newMode;
        if ((newMode = GameSaveData.findAttr(this.modeLinks, this.displayMode, 8)) > 0) {
            this.loaded = false;
            this.displayMode = newMode;
            enterState();
        }
    }

    /**
     * Moves the current cursor forward. Mode 1 wraps from the last entry to the first; mode 2
     * spends a point or steps the equipment row or popup row; mode 4 steps the bag cursor in
     * subMode 5. Other modes change nothing except descriptionBuilt.
     */
    public final void moveNext() {
        switch (this.displayMode) {
            case 1:
                // The main menu wraps from 4 back to 0.
                this.menuIndex = (byte) (this.menuIndex + 1);
                if (this.menuIndex > 4) this.menuIndex = 0;
                break;
            case 2:
                if (this.subMode == 2) {
                    // Spend one free point (stats[15]) on the selected attribute
                    switch (this.activeTab) {
                        // Each attribute adds to its own pending field and to previews: strength
                        // also adds 1 attack and 1 HP, stamina 4 HP, intellect 1 HP and 1 MP,
                        // agility 1 HP and 1 evasion. movePrevious takes back exactly the same
                        // amounts.
                        case 0:
                            if (heroes[0].stats[15] > 0) {
                                heroes[0].addedStrength++;
                                heroes[0].addedAttack++;
                                heroes[0].addedHp++;
                                heroes[0].stats[15]--;
                            }
                            break;
                        case 1:
                            if (heroes[0].stats[15] > 0) {
                                heroes[0].addedStamina++;
                                heroes[0].addedHp += 4;
                                heroes[0].stats[15]--;
                            }
                            break;
                        case 2:
                            if (heroes[0].stats[15] > 0) {
                                heroes[0].addedIntellect++;
                                heroes[0].addedHp++;
                                heroes[0].addedMp++;
                                heroes[0].stats[15]--;
                            }
                            break;
                        case 3:
                            if (heroes[0].stats[15] > 0) {
                                heroes[0].addedAgility++;
                                heroes[0].addedHp++;
                                heroes[0].addedEvasion++;
                                heroes[0].stats[15]--;
                            }
                            break;
                    }
                } else if (this.subMode == 8) {
                    // Without hero equipIds the cursor does not move.
                    if (heroes[0].equipIds != null) {
                        // equipSlot walks equipment columns 0..6 while listRows of them are
                        // visible. Scrolling happens only when fewer than 7 fit. For example, with
                        // 3 columns and cursorOffset 0, moving from column 2 shifts cursorOffset
                        // to 1. Wrapping past 6 resets both to 0.
                        if (this.equipSlot < 6 && 7 > listRows && this.equipSlot - this.cursorOffset == listRows - 1) this.cursorOffset++;
                        // Past row 6 the cursor wraps to row 0 and the list scrolls back to the
                        // top.
                        if (this.equipSlot < 6) {
                            this.equipSlot = (byte) (this.equipSlot + 1);
                        } else {
                            this.equipSlot = 0;
                            this.cursorOffset = 0;
                        }
                    }
                } else if (this.subMode == 9) {
                    // Both ring rows draw candidates from group 5; an empty group leaves the
                    // cursor where it is.
                    byte slot = (this.equipSlot == 6) ? 5 : this.equipSlot, slotCount = (GameSaveData.equipIds[slot] == null) ? 0 : (byte) GameSaveData.equipIds[slot].length;
                    if (slotCount > 0) {
                        // highlightIndex -1 is the unequip entry above the list. equipIndex moves
                        // with it so that swapEquipment can read equipIndex + 1 as pendingIndex.
                        // The list scrolls only when it holds at least popupRows items, and moving
                        // past the last item wraps back to -1.
                        if (highlightIndex < slotCount - 1 && slotCount >= this.popupRows && highlightIndex - this.innerScroll == this.popupRows - 1) this.innerScroll++;
                        if (highlightIndex < slotCount - 1) {
                            highlightIndex = (byte) (highlightIndex + 1);
                            equipIndex = (byte) (equipIndex + 1);
                        } else {
                            highlightIndex = -1;
                            this.innerScroll = -1;
                            equipIndex = -1;
                        }
                    }
                }
                break;
            case 4:
                if (this.subMode == 5) {
                    // limit is the entry count for the current tab (bagTab 0..3), and the
                    // sum of three counts otherwise. The cast to byte means a count above 127
                    // wraps.
                    byte limit = (byte) (recoveryCount + equipCount + materialCount);
                    if (bagTab == 0) limit = (byte) equipCount;
                    else if (bagTab == 1) limit = (byte) recoveryCount;
                    else if (bagTab == 2) limit = (byte) materialCount;
                    else if (bagTab == 3) limit = (byte) otherCount;
                    // The cursor stops at the last entry; there is no wrap.
                    if (bagCursor < limit - 1) {
                        // When the cursor reaches the last cell of the gridRows visible rows, the
                        // page advances by one row of gridColumns cells. For example, with 4 rows
                        // of 1 cell and pageStart 0, leaving cell 3 sets pageStart to 1.
                        if (bagCursor == pageStart + gridRows * gridColumns - 1) {
                            pageStart = (byte) (pageStart + gridColumns);
                            // atEnd is set only when, on paging, the cursor being left is already
                            // on the same row as the last entry, i.e. (limit - 1) / gridColumns
                            // equals bagCursor / gridColumns.
                            if ((limit - 1) / gridColumns == bagCursor / gridColumns) atEnd = true;
                        }
                        bagCursor = (byte) (bagCursor + 1);
                    }
                }
                break;
        }
        // Any cursor move clears descriptionBuilt, so the next paint builds the description of
        // the new selection.
        this.descriptionBuilt = false;
    }

    /**
     * Mirror of moveNext: the menu wraps from first to last, points are taken back, equipment and
     * popup rows move up with wrap, and the bag cursor moves up without wrap.
     */
    public final void movePrevious() {
        switch (this.displayMode) {
            case 1:
                // The main menu wraps from 0 to 4.
                this.menuIndex = (byte) (this.menuIndex - 1);
                if (this.menuIndex < 0) this.menuIndex = 4;
                break;
            case 2:
                if (this.subMode == 2) {
                    // Take back one pending point into the free pool
                    switch (this.activeTab) {
                        case 0:
                            // Taking back a point needs a pending point of that attribute, and
                            // subtracts the same previews moveNext added.
                            if (heroes[0].addedStrength > 0) {
                                heroes[0].addedStrength--;
                                heroes[0].addedAttack--;
                                heroes[0].addedHp--;
                                heroes[0].stats[15]++;
                            }
                            break;
                        case 1:
                            if (heroes[0].addedStamina > 0) {
                                heroes[0].addedStamina--;
                                heroes[0].addedHp -= 4;
                                heroes[0].stats[15]++;
                            }
                            break;
                        case 2:
                            if (heroes[0].addedIntellect > 0) {
                                heroes[0].addedIntellect--;
                                heroes[0].addedHp--;
                                heroes[0].addedMp--;
                                heroes[0].stats[15]++;
                            }
                            break;
                        case 3:
                            if (heroes[0].addedAgility > 0) {
                                heroes[0].addedAgility--;
                                heroes[0].addedHp--;
                                heroes[0].addedEvasion--;
                                heroes[0].stats[15]++;
                            }
                            break;
                    }
                } else if (this.subMode == 8) {
                    if (heroes[0].equipIds != null) {
                        // When the selected row is the top visible one, the window scrolls up
                        // first.
                        if (this.equipSlot > 0 && 7 > listRows && this.equipSlot == this.cursorOffset) this.cursorOffset--;
                        if (this.equipSlot > 0) {
                            this.equipSlot = (byte) (this.equipSlot - 1);
                        } else {
                            this.equipSlot = 6;
                            // Wrapping to column 6 scrolls so that the last listRows columns
                            // show. For example, with 3 columns cursorOffset becomes 4, showing
                            // columns 4..6.
                            this.cursorOffset = (byte) (7 - listRows);
                        }
                    }
                } else if (this.subMode == 9) {
                    byte slot = (this.equipSlot == 6) ? 5 : this.equipSlot, slotCount = (GameSaveData.equipIds[slot] == null) ? 0 : (byte) GameSaveData.equipIds[slot].length;
                    // Moving up from -1 wraps to the last item and scrolls so that it ends the
                    // visible window. For example, 5 items with 3 rows gives innerScroll 2,
                    // showing items 2..4.
                    if (highlightIndex >= 0 && slotCount >= this.popupRows && highlightIndex == this.innerScroll) this.innerScroll--;
                    if (highlightIndex >= 0) {
                        // equipIndex moves in step with highlightIndex.
                        highlightIndex = (byte) (highlightIndex - 1);
                        equipIndex = (byte) (equipIndex - 1);
                    } else {
                        // Wrapping up lands on the last candidate; with fewer items than
                        // popupRows, e.g. 2, innerScroll becomes -1 so the unequip row stays
                        // visible.
                        equipIndex = (byte) (slotCount - 1);
                        highlightIndex = (byte) (slotCount - 1);
                        this.innerScroll = (byte) (slotCount - this.popupRows);
                    }
                }
                break;
            case 4:
                if (this.subMode == 5 && bagCursor > 0) {
                    // Moving up from the first entry of the page pages back by one row.
                    if (bagCursor == pageStart) {
                        pageStart = (byte) (pageStart - gridColumns);
                        atEnd = false;
                    }
                    bagCursor = (byte) (bagCursor - 1);
                }
                break;
        }
        this.descriptionBuilt = false;
    }

    // Gathers the extra skills granted by all equipped items except the one in the given slot
    private static short[] collectSkillsExcept(int slot) {
        short[] skills = null;
        int i, k;
        // A skill granted by two items appears twice; the callers here only test membership with
        // TextUtil.contains.
        for (i = 0; i < heroes[0].equips.length; i++) if (i != slot && heroes[0].equips[i] != null) for (k = 0; heroes[0].equips[i].extraSkills != null && k < heroes[0].equips[i].extraSkills.length; k++) skills = TextUtil.append(skills, heroes[0].equips[i].extraSkills[k]);
        return skills;
    }

    /**
     * Moves bag item "index" of group groupIdx into equipment slot groupIdx, and puts any item
     * already there back into the bag. The old Equipment is captured in "item" before the slot is
     * overwritten, and the new item is removed from the bag before the old one is appended, so
     * "index" still points at the chosen entry. An itemCode of 0 or less means the slot was
     * empty.
     */
    private void equipItem(int itemCode, int groupIdx, int index) {
        int i;
        // The old item is kept here because the slot is overwritten next.
        Equipment item = heroes[0].equips[groupIdx];
        // The hero slot takes the bag entry's id and object, and the entry is then removed from
        // both parallel bag arrays.
        heroes[0].equipIds[groupIdx] = GameSaveData.equipIds[groupIdx][index];
        heroes[0].equips[groupIdx] = new Equipment();
        heroes[0].equips[groupIdx] = GameSaveData.equips[groupIdx][index];
        GameSaveData.equipIds[groupIdx] = TextUtil.removeAt(GameSaveData.equipIds[groupIdx], index);
        GameSaveData.equips[groupIdx] = GameSaveData.removeEquipObjectAt(GameSaveData.equips[groupIdx], index);
        if (itemCode > 0) {
            // Old-item skills are removed unless another worn item grants them, and the new item's
            // skills are added afterwards, so a skill both items grant goes to removeRoleSkill and
            // then to addRoleSkill.
            short[] existingSkills = collectSkillsExcept(groupIdx);
            for (i = 0; item.extraSkills != null && i < item.extraSkills.length; i++) if (!TextUtil.contains(existingSkills, item.extraSkills[i])) GameSaveData.removeRoleSkill(heroes[0], item.extraSkills[i]);
            // The old item's id and object go to the end of the group.
            GameSaveData.equipIds[groupIdx] = TextUtil.append(GameSaveData.equipIds[groupIdx], itemCode);
            GameSaveData.equips[groupIdx] = GameSaveData.appendEquipObject(GameSaveData.equips[groupIdx], item);
            for (i = 0; heroes[0].equips[groupIdx].extraSkills != null && i < heroes[0].equips[groupIdx].extraSkills.length; i++) GameSaveData.addRoleSkill(heroes[0], heroes[0].equips[groupIdx].extraSkills[i]);
        } else {
            // Nothing was worn, so only the new item's skills are added.
            for (i = 0; heroes[0].equips[groupIdx].extraSkills != null && i < heroes[0].equips[groupIdx].extraSkills.length; i++) GameSaveData.addRoleSkill(heroes[0], heroes[0].equips[groupIdx].extraSkills[i]);
            this.pendingIndex = 0;
        }
        // Stats are recomputed from the new equipment, then the hero is merged into the saves.
        GameSaveData.writeStats(heroes[0]);
        GameSaveData.mergeRoleSaves(new Unit[]{heroes[0]});
        System.out.println("满足条件!!");
    }

    /**
     * group is the bag group and index the entry inside it. Equipping is allowed when canEquip
     * passes or debug is on. equipIds is created on first use with 8 entries.
     */
    public final void tryEquip(int group, int index) {
        if (heroes[0].equipIds == null) heroes[0].equipIds = new short[8];
        boolean levelEnough;
        // Equipping goes ahead when canEquip passes, or whenever debug is on.
        if ((levelEnough = Equipment.canEquip(heroes[0], GameSaveData.equips[group][index])) || GameConfig2.debug && !levelEnough) {
            short itemCode = heroes[0].equipIds[group];
            // The ring group has two hero slots: slot 5 is filled first, then slot 6, and only
            // when both hold items is slot 5's item swapped out.
            if (group == 5) {
                if (itemCode <= 0) {
                    equipItem(itemCode, group, index);
                } else {
                    // Slot 5 has a second slot (6); fill it first if it is empty
                    if (heroes[0].equipIds[6] <= 0) {
                        int i;
                        // Slot 6 was empty, so no old skills need removing; the bag entry moves in
                        // and only its skills are added.
                        heroes[0].equipIds[group + 1] = GameSaveData.equipIds[group][index];
                        heroes[0].equips[group + 1] = new Equipment();
                        heroes[0].equips[group + 1] = GameSaveData.equips[group][index];
                        GameSaveData.equipIds[group] = TextUtil.removeAt(GameSaveData.equipIds[group], index);
                        GameSaveData.equips[group] = GameSaveData.removeEquipObjectAt(GameSaveData.equips[group], index);
                        for (i = 0; heroes[0].equips[group + 1].extraSkills != null && i < heroes[0].equips[group + 1].extraSkills.length; i++) GameSaveData.addRoleSkill(heroes[0], heroes[0].equips[group + 1].extraSkills[i]);
                        GameSaveData.writeStats(heroes[0]);
                        GameSaveData.mergeRoleSaves(new Unit[]{heroes[0]});
                        System.out.println("满足条件!!");
                    } else {
                        equipItem(itemCode, group, index);
                    }
                }
            } else {
                equipItem(itemCode, group, index);
            }
        } else {
            // Shown for 8 paints.
            setPrompt("等级不够", (short) 8);
        }
    }

    /**
     * Applies the popup choice for equipSlot. pendingIndex 0 unequips into the bag if the bag
     * holds fewer than bagCapacity equipment, and shows a full-bag prompt otherwise; pendingIndex
     * n swaps bag entry n - 1 of the group in and sends any worn item back. Stats are rewritten
     * and saves merged on every path.
     */
    public final void swapEquipment() {
        if (heroes[0].equipIds == null) heroes[0].equipIds = new short[8];
        // Both ring rows use bag group 5, while the hero arrays are indexed by equipSlot itself.
        byte slot = (this.equipSlot == 6) ? 5 : this.equipSlot;
        int total = 0, i;
        // total counts equipment across all bag groups, for the capacity check.
        if (GameSaveData.equipIds != null) for (i = 0; i < GameSaveData.equipIds.length; i++) if (GameSaveData.equipIds[i] != null) total += GameSaveData.equipIds[i].length;
        this.pendingIndex = (byte) (equipIndex + 1);
        // Skills of every other worn item, taken before anything changes, decide which skills of a
        // removed item the hero keeps.
        short[] existingSkills = collectSkillsExcept(this.equipSlot);
        // Unequip path.
        if (this.pendingIndex == 0 && total < GameSaveData.bagCapacity) {
            // Unequip does nothing when the slot is already empty.
            if (heroes[0].equipIds[this.equipSlot] > 0) {
                System.out.println("卸下");
                GameSaveData.equipIds[slot] = TextUtil.append(GameSaveData.equipIds[slot], heroes[0].equipIds[this.equipSlot]);
                GameSaveData.equips[slot] = GameSaveData.appendEquipObject(GameSaveData.equips[slot], heroes[0].equips[this.equipSlot]);
                for (i = 0; heroes[0].equips[this.equipSlot].extraSkills != null && i < heroes[0].equips[this.equipSlot].extraSkills.length; i++) if (!TextUtil.contains(existingSkills, heroes[0].equips[this.equipSlot].extraSkills[i])) GameSaveData.removeRoleSkill(heroes[0], heroes[0].equips[this.equipSlot].extraSkills[i]);
                heroes[0].equipIds[this.equipSlot] = 0;
                heroes[0].equips[this.equipSlot] = null;
            }
        } else if (this.pendingIndex > 0) {
            boolean levelEnough;
            // This refuses only when canEquip fails and debug is off, which is the same rule
            // as tryEquip.
            if (!(levelEnough = Equipment.canEquip(heroes[0], GameSaveData.equips[slot][this.pendingIndex - 1])) && (!GameConfig2.debug || levelEnough)) {
                setPrompt("等级不够", (short) 8);
            } else {
                // Keeps the worn id and object before the slot is replaced.
                int itemCode = heroes[0].equipIds[this.equipSlot];
                Equipment item = heroes[0].equips[this.equipSlot];
                heroes[0].equipIds[this.equipSlot] = GameSaveData.equipIds[slot][this.pendingIndex - 1];
                heroes[0].equips[this.equipSlot] = new Equipment();
                heroes[0].equips[this.equipSlot] = GameSaveData.equips[slot][this.pendingIndex - 1];
                GameSaveData.equipIds[slot] = TextUtil.removeAt(GameSaveData.equipIds[slot], this.pendingIndex - 1);
                GameSaveData.equips[slot] = GameSaveData.removeEquipObjectAt(GameSaveData.equips[slot], this.pendingIndex - 1);
                // The previous item is appended to the group after the chosen entry has been
                // removed from it.
                if (itemCode > 0) {
                    for (i = 0; item.extraSkills != null && i < item.extraSkills.length; i++) if (!TextUtil.contains(existingSkills, item.extraSkills[i])) GameSaveData.removeRoleSkill(heroes[0], item.extraSkills[i]);
                    for (i = 0; heroes[0].equips[this.equipSlot].extraSkills != null && i < heroes[0].equips[this.equipSlot].extraSkills.length; i++) GameSaveData.addRoleSkill(heroes[0], heroes[0].equips[this.equipSlot].extraSkills[i]);
                    GameSaveData.equipIds[slot] = TextUtil.append(GameSaveData.equipIds[slot], itemCode);
                    GameSaveData.equips[slot] = GameSaveData.appendEquipObject(GameSaveData.equips[slot], item);
                } else {
                    for (i = 0; heroes[0].equips[this.equipSlot].extraSkills != null && i < heroes[0].equips[this.equipSlot].extraSkills.length; i++) GameSaveData.addRoleSkill(heroes[0], heroes[0].equips[this.equipSlot].extraSkills[i]);
                    this.pendingIndex = 0;
                }
            }
        } else if (this.pendingIndex == 0 && total >= GameSaveData.bagCapacity) setPrompt("背包己满,不能卸下", (short) 10);
        GameSaveData.writeStats(heroes[0]);
        GameSaveData.mergeRoleSaves(new Unit[]{heroes[0]});
        this.pendingIndex = 0;
    }

    /**
     * Uses itemId on the given units through GameSaveData.useItemOnParty, then merges those units
     * into the saves.
     */
    public static void applyAndRefresh(Unit[] heroes, int itemId) {
        GameSaveData.useItemOnParty(heroes, itemId);
        GameSaveData.mergeRoleSaves(heroes);
    }

    /**
     * Buys quantity of the selected shop row and records the outcome in purchaseResult. Items
     * check money, then bag room for a new kind or the 99 cap for an owned one; equipment checks
     * money, then bag room once before adding every copy. Money is taken and quantity reset only
     * on success.
     */
    public final void purchaseSelected() {
        int equipTotal = 0, n, cost;
        // Owned count of the selected row; ownedCounts must match the current shopItems rows.
        short count = this.ownedCounts[shopScroll + cursorIndex];
        if (this.actionType == 1) {
            n = GameSaveData.countSameKindItems(this.shopItems[shopScroll + cursorIndex][0]);
            // Total cost, so price 25 with quantity 4 is 100; the money check accepts equality.
            cost = this.shopItems[shopScroll + cursorIndex][1] * this.quantity;
            // Not enough money gives result 4 before anything else is checked.
            if (GameSaveData.money < cost) this.purchaseResult = 4;
            else {
                if (count == 0) {
                    // A new kind needs room: n is compared with bagCapacity.
                    if (n < GameSaveData.bagCapacity) {
                        GameSaveData.addItem(this.shopItems[shopScroll + cursorIndex][0], this.quantity);
                        GameSaveData.money -= cost;
                        this.quantity = 0;
                        // On success, quantity goes back to 0 and the owned counts are rebuilt from the
                        // new state.
                        countOwned(this.shopItems);
                        this.purchaseResult = 1;
                    } else this.purchaseResult = 3;
                } else {
                    // An owned item may not pass 99: 97 owned plus 3 makes 100, which gives result
                    // 2.
                    if (count + this.quantity > 99) this.purchaseResult = 2;
                    else {
                        GameSaveData.addItem(this.shopItems[shopScroll + cursorIndex][0], this.quantity);
                        GameSaveData.money -= cost;
                        this.quantity = 0;
                        countOwned(this.shopItems);
                        this.purchaseResult = 1;
                    }
                }
            }
        } else if (this.actionType == 2) {
            // Equipment bag room counts every group.
            if (GameSaveData.equipIds != null) for (n = 0; n < GameSaveData.equipIds.length; n++) if (GameSaveData.equipIds[n] != null) equipTotal += GameSaveData.equipIds[n].length;
            cost = this.shopItems[shopScroll + cursorIndex][1] * this.quantity;
            if (GameSaveData.money >= cost) {
                if (equipTotal < GameSaveData.bagCapacity) {
                    short itemCode = this.shopItems[shopScroll + cursorIndex][0];
                    // Each copy is added separately, with -1 as the second argument.
                    for (n = 0; n < this.quantity; n++) GameSaveData.addEquipToBag(itemCode, -1);
                    GameSaveData.money -= cost;
                    this.quantity = 0;
                    countOwned(this.shopItems);
                    this.purchaseResult = 1;
                } else this.purchaseResult = 3;
            } else this.purchaseResult = 4;
        }
    }

    // Moves the pending attribute points into the base stats and clears the preview
    public static void commitStats(Unit[] heros) {
        int i;
        for (i = 0; i < heros.length; i++) {
            // Pending points go into base stats 11 to 14: addedStrength, addedAgility,
            // addedStamina and addedIntellect, in that order.
            heros[i].stats[11] += heros[i].addedStrength;
            heros[i].stats[12] += heros[i].addedAgility;
            heros[i].stats[13] += heros[i].addedStamina;
            heros[i].stats[14] += heros[i].addedIntellect;
            // The recalculation runs after the four base stats (11..14) are raised and before the
            // pending fields are zeroed. The attack, HP, MP and evasion previews are never added
            // directly; they are discarded once writeStats has run.
            GameSaveData.writeStats(heros[i]);
            heros[i].addedStrength = 0;
            heros[i].addedAgility = 0;
            heros[i].addedStamina = 0;
            heros[i].addedIntellect = 0;
            heros[i].addedAttack = 0;
            heros[i].addedMp = 0;
            heros[i].addedHp = 0;
            heros[i].addedEvasion = 0;
        }
    }

    /**
     * Returns each unit's pending attribute points to the free pool stats[15] and clears the
     * previews without touching base stats: 2 strength and 1 stamina pending add 3 to stats[15].
     */
    public static void addPendingToBank(Unit[] heros) {
        int i;
        for (i = 0; i < heros.length; i++) {
            if (heros[i].addedStrength > 0) {
                heros[i].stats[15] += heros[i].addedStrength;
                heros[i].addedStrength = 0;
            }
            if (heros[i].addedAgility > 0) {
                heros[i].stats[15] += heros[i].addedAgility;
                heros[i].addedAgility = 0;
            }
            if (heros[i].addedStamina > 0) {
                heros[i].stats[15] += heros[i].addedStamina;
                heros[i].addedStamina = 0;
            }
            if (heros[i].addedIntellect > 0) {
                heros[i].stats[15] += heros[i].addedIntellect;
                heros[i].addedIntellect = 0;
            }
            heros[i].addedAttack = 0;
            heros[i].addedMp = 0;
            heros[i].addedHp = 0;
            heros[i].addedEvasion = 0;
        }
    }

    /**
     * Handles the rename form: the confirm label with non-empty text stores newPetName, returns to
     * the canvas and opens the rename prompt (subMode 16); the back label returns to the canvas
     * and the pet action menu (subMode 4).
     */
    public final void commandAction(Command command, Displayable displayable) {
        String label = command.getLabel();
        if (label.equals("确定")) {
            // Empty or missing text leaves the form open.
            if (this.nameField.getString() != null && !this.nameField.getString().equals("")) {
                this.newPetName = this.nameField.getString();
                GameCanvas.instance.switchTo(GameCanvas.instance);
                this.subMode = 16;
            }
        } else if (label.equals("发送")) {
        } else if (label.equals("返回")) {
            GameCanvas.instance.switchTo(GameCanvas.instance);
            this.subMode = 4;
        }
    }
}
