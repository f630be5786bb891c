import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class FusionScreen implements CommandListener
{
	private Image avatarImage;
	private Image backImage;
	private Image cursorImage;
	private Image attributeIcons;
	private Image badgeIcon;
	private Image buttonGlyphs;
	private Image plusMinusImage;
	private Image favoriteIcon;
	private Image iconImage;
	private Image redNumberImage;
	private Image arrowImage;
	private Image addDelImage;
	private Image autoImage;
	private Image barImage;
	private Image spareImage;

	private byte activeMenuItem;
	private byte menuIndex;

	//初始选项索引
	private byte initialState = 0;
	private byte startState = 1;

	public byte displayMode;//状态 
	public byte subScreenMode;
	public byte actionType;
	public byte actionMode;
	public byte confirmChoice;
	public byte cursorPos;
	public static byte musicVolume;
	public static byte bonusCount;
	public static byte rewardLevel;
	private byte[][] byteGrid = null;
	private boolean loaded;
	private byte arrowOffset;
	public byte subMode;
	public byte helpMode;
	public byte carryOver;
	private byte pageIndex;
	public String[] menuItems;
	public byte selectedButton;
	private String[] labels;
	public byte selectedSlot2;
	public byte shopLevel;//shop编号 
	public short[][] shopItems;
	public byte quantity;
	private short[] ownedCounts;

	public static Unit[] heroes;

	public static byte curChapter = 0;
	public byte[] rawData;
	public boolean needsRedraw ;
	public byte saveFrames;

	private String[] helpTexts;
	public String[] helpLines;
	private int rowCount2 = 0;
	public static byte cursorIndex2;

	public static byte battleResult;
	public byte activeTab;
	public byte focusIndex2;
	public byte optionIndex;
	public String[] itemNames;
	public static short coinsSpent = 0;
	public static short coinsEarned = 0;
	private static int screenWidth = 176;
	public static int screenHeight = 208;

	boolean initialized;
	public static LevelBuffer[] enemyTypes;
	static int selectedRow;
	static int scrollOffset;
	int scrollOffset2;

	static byte visibleRows = 3;

	String description;
	private TextPanel infoPanel;
	short cursorOffset;
	public static MonsterData[] skillEntries;
	int lineCount;
	public static int columnCount2 = 3;
	
	Sprite2 listModel;

	static String[][] menuLabels;
	TextField nameField =null;
	Form settingsForm = null;

	public static byte gridRows = 4;
	public static byte defaultMode = 1;
	public static byte pageStart = 0;
	public static boolean atEnd = false;
	public static short baseAttack;
	public static short baseDefense;
	public static short baseSpeed;
	public static short baseLuck;

	public static short[] listA;
	public static short[] fusionItems;
	public static short[] armorIds;

	short itemIndex;
	private boolean canAdvance;
	private String hintText;
	private short hintTimer;
	public static byte listOffset = 0;
	public static byte maxSlots = 3;
	public byte fontSize = 1;
	public static byte selectedSlot = 0;

	public static short fusedItem = 0;
	public static Equipment shopManager;
	public static short[] fuseStatus = {-3, 0, 0, 0};

	int frameCounter = 0 ;
	byte focusIndex = 10;
	byte[] cellStates = {0, 0, 0, 0};
	private int bannerX;
	private int bannerY;
	private int bannerWidth;
	private int bannerHeight;
	private int fadeStep;
	private int fadeLimit;
	public static short globalLevel = 0;
	public static boolean soundOn = false;

	private int hoverIndex;
	private int marginY;
	public static byte highlightIndex = -1;
	public static byte equipIndex = -1;
	short innerScroll = -1;
	private byte iconCount = 3;
	private String[] buttonLabels = new String[2];
	public boolean confirmed =false;
	private int margin;
	private int topY;
	public static byte columnCount =  3;
	private int dragStartX;
	private int dragStartY;
	public static byte rowCount = (byte)5;
	 public static byte cursorCol = 0;
	public static byte cursorIndex = 0;
	private int listX;
	private int listY;
	private static String[] confirmLines;
	String confirmText;
	public FusionScreen()
	{

		//初始选项索引为0
			initialState  = this.startState = 0;			
		   // Both parts were just set to 0, so menuIndex always starts at 0.
		   this.menuIndex = (byte) (this.initialState + this.startState);
		   //决定状态
		if (GameMain.instance.session.equipEntry  ||   GameMain.instance.session.equipShortcut)
		  this.displayMode =  2;		  
		 else
		  this.displayMode =  1;
		loaded = false ;
		 this.byteGrid = null;
		 // Eight rows of three bytes each; rows 2 and 3 are fixed, and the rest take their middle
		 // value from GameConfig.gridSpan cast to a byte.
		 this.byteGrid = new byte[ 8][];
		 this.byteGrid[0] = new byte[] { 2, (byte) GameConfig.gridSpan, 1 };
	     this.byteGrid[1] = new byte[] { 3, (byte) GameConfig.gridSpan, 1 };
	     this.byteGrid[2] = new byte[] { 4, 8, 5 };
	     this.byteGrid[3] = new byte[] { 5, 8, 4 };
	     this.byteGrid[4] = new byte[] { 5, (byte) GameConfig.gridSpan, 4 };
	     this.byteGrid[5] = new byte[] { 4, (byte) GameConfig.gridSpan, 1 };
	     this.byteGrid[6] = new byte[] { 6, (byte) GameConfig.gridSpan, 1 };
	     this.byteGrid[7] = new byte[] { 8, (byte) GameConfig.gridSpan, 1 };	   
	     //加载图片资源
	      barImage = ImageLoader.load("/tp/pet/sxd.gf");
          redNumberImage = ImageLoader.load("/tp/red_number_s.gf");//红色
          arrowImage = ImageLoader.load("/tp/arrow.gf");
          addDelImage = ImageLoader.load("/tp/adddel.gf");//加减
          avatarImage = ImageLoader.load("/tp/pet/lv.gf");
          backImage = ImageLoader.load("/tp/pet/maxnumbers.gf");
          cursorImage = ImageLoader.load("/tp/pet/minnumbers.gf");
          attributeIcons = ImageLoader.load("/tp/pet/fire.gf");
          badgeIcon = ImageLoader.load("/tp/pet/exp.gf");
          buttonGlyphs = ImageLoader.load("/tp/pet/jmtp.gf");
          plusMinusImage = ImageLoader.load("/tp/pet/jiajian.gf");//加减
          favoriteIcon = ImageLoader.load("/tp/pet/czxx.gf");
          autoImage = ImageLoader.load("/tp/pet/zdjmjt.gf");
          iconImage = ImageLoader.load("/tp/money.gf");//钱
          
          GameScene.isLoadingShop = false ;
          
          // Image preparation is skipped on the two listed device models only.
          if (!GameConfig2.model.equals("N7610")&&!GameConfig2.model.equals("N73")){
      		    ImageLoader.prepare();
      	 }
     
          // Wider screens fall back to the 176x208 layout; otherwise both width and height come
          // from the device size.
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
		String str;
		if(GameConfig2.debug){
			System.out.println("读取商店数据");
		}		
	    if (this.actionType == 1)
	    {
	      short[] arrayOfShort = ListParser.parseShorts(str = TextUtil.readFile("/bin/shop.bin"), "itemShop" + this.shopLevel + ":", "end", ",", "lib");
	      if (arrayOfShort != null) {
	    	  this.shopItems = new short[arrayOfShort.length][2];
	        for (int j = 0; j < arrayOfShort.length; j++)
	        {
	          this.shopItems[j][0] = arrayOfShort[j];
	          int i = GameSaveData.indexOfItem(this.shopItems[j][0]);
	          if (i >= 0)
	          {
	        	  // An id missing from the table gets value 0 instead of failing.
	        	  this.shopItems[j][1] = GameSaveData.itemValues[i];
	          }
	          else
	          {
	        	  this.shopItems[j][1] = 0;
	          }
	        }
	      }
	      GameSaveData.loadItemTables();
	      computePrices(this.shopItems);
	    }
	    else if (this.actionType == 2)
	    {
	      short[] arrayOfShort = ListParser.parseShorts(str = TextUtil.readFile("/bin/shop.bin"), "equipShop" + this.shopLevel + ":", "end", ",", "lib");
	      if (arrayOfShort != null) {
	    	  this.shopItems = new short[arrayOfShort.length][2];
	        for (int j = 0; j < arrayOfShort.length; j++)
	        {
	          this.shopItems[j][0] = arrayOfShort[j];
	          int i = GameSaveData.indexOfEquip(this.shopItems[j][0]);
	          if (i >= 0)
	          {
	        	  this.shopItems[j][1] = Equipment.extraValues[i];
	          }
	          else
	          {
	        	  this.shopItems[j][1] = 0;
	          }
	        }
	      }
	      Equipment.loadTables();
	      computePrices(this.shopItems);
	    }
	    else if (this.actionType == 5)
	    {
	      // Pet skill shops never call computePrices, so ownedCounts is not rebuilt for them.
	      short[] arrayOfShort = ListParser.parseShorts(str = TextUtil.readFile("/bin/shop.bin"), "petskillShop" + this.shopLevel + ":", "end", ",", "lib");
	      if (arrayOfShort != null) {
	    	  this.shopItems = new short[arrayOfShort.length][2];
	        for (int j = 0; j < arrayOfShort.length; j++)
	        {
	          this.shopItems[j][0] = arrayOfShort[j];
	          int i = GameSaveData.indexOfFormat(this.shopItems[j][0]);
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
	 * Builds ownedCounts in step with the rows of the given list; a null list leaves the old
	 * counts in place.
	 */
	private void computePrices(short[][] paramArrayOfShort)
	  {
	    if (paramArrayOfShort == null) {
	      return;
	    }
	    this.ownedCounts = new short[paramArrayOfShort.length];
	    if (this.actionType == 1)
	    {
	      for (int i = 0; i < paramArrayOfShort.length; i++) {
	        // When a bag holds the same id more than once, the last matching entry's count wins;
	        // with no match the count stays 0.
	        for (int j = 0; (GameSaveData.itemBag != null) && (j < GameSaveData.itemBag.length); j++) {
	          if (GameSaveData.itemBag[j][0] == paramArrayOfShort[i][0]) {
	            this.ownedCounts[i] = GameSaveData.itemBag[j][1];
	          }
	        }
	      }	 
	    }
	    else if (this.actionType == 2)
	    {
	    	  this.ownedCounts = new short[paramArrayOfShort.length];
		      for (int i = 0; i < paramArrayOfShort.length; i++)
		      {
		        short s = 0;
		        // Equipment is counted per copy in the bag row for its level, with level 1 stored
		        // in row 0.
		        for (int j = 0; (GameSaveData.equipBag != null) && (GameSaveData.equipBag[(Equipment.levels[GameSaveData.indexOfEquip(paramArrayOfShort[i][0])] - 1)] != null) && (j < GameSaveData.equipBag[(Equipment.levels[GameSaveData.indexOfEquip(paramArrayOfShort[i][0])] - 1)].length); j++) {
		          if (GameSaveData.equipBag[(Equipment.levels[GameSaveData.indexOfEquip(paramArrayOfShort[i][0])] - 1)][j] == paramArrayOfShort[i][0]) {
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
        if (spareImage == null)
        {
            spareImage = ImageLoader.load("/tp/weaponWords.gf");//武器
        }
    }
	/**
	 * loaded stays false while a mode is set up and turns true only at the end, so a frame drawn
	 * in between can tell that setup is unfinished.
	 */
	public final void enterState(){
		System.gc();
		loaded = false ;
		cursorIndex = 0 ;
		switch (displayMode) {
		case 1:
			 curChapter = 0;
		     activeTab = 0;
			break;
		
		case 2:
			  Equipment.loadTables();
			  loadWeaponWords();     
		      if ((GameMain.instance.session.equipEntry) || (GameMain.instance.session.equipShortcut))      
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
			 // Counts the enemy types already loaded and brings loadedLevelCount in line with that
			 // number.
			 for (int j = 0; (enemyTypes != null) && (j < enemyTypes.length); j++)
			        if (enemyTypes[j].loaded)
			          i++;
			 if (GameSaveData.loadedLevelCount != i)
			      GameSaveData.loadedLevelCount = (byte) i;
			 
			 selectedRow = 0;
		     scrollOffset = 0;
		     scrollOffset2 = 0;
		     subMode = 3;
			break;
		case 4:
			 GameSaveData.loadItemTables();
		     Equipment.loadTables();
		     // The bag lists are rebuilt before the counts are updated, and quantity starts at 1.
		     resetItemLists();
		     updateCounts();
		     subMode = 14;
		     cursorIndex2 = 0;
		     pageStart = 0;
		     battleResult = 0;
		     quantity = 1;
		     atEnd = false;
			break;
		case 6:
			// Text is read and wrapped only on the first visit; staff text wraps at screenWidth -
			// 10 and help at screenWidth - 32, e.g. 166 and 144 on a 176-wide screen.
			if (helpTexts == null)
		      {
		        String aboutText = TextUtil.readFile("/bin/about.bin");
		        this.helpTexts = TextUtil.wrapLines(TextUtil.extract(aboutText, "staff:", "staffEnd"), "\r\n", screenWidth - 10);

		        TextUtil.wrapLines(TextUtil.extract(aboutText, "ver:", "verEnd"), "\r\n", screenWidth - 10);

		        this.helpLines = TextUtil.wrapLines(TextUtil.extract(aboutText, "help:", "helpEnd"), "\r\n", screenWidth - 32);
		      }
		      if (this.menuItems == null) {
		        this.menuItems = new String[] { "储存进度", "游戏说明", "返回主菜单" };
		      }
		      if (this.labels == null) {
		        this.labels = new String[] { "进度一", "进度二", "进度三" };
		      }
			break;
		case 7:
			if (this.actionType == 1) {
				GameSaveData.loadItemTables();
			    } else if (this.actionType == 2) {
			    	Equipment.loadTables();
			    }
			    this.cursorCol = 0;
			    this.cursorIndex = 0;
			    // Quantity starts at 0 here, unlike mode 4, which starts it at 1.
			    this.quantity = 0;
			    this.actionMode = 0;
		    	break;
		case 8:
			 coinsSpent = 0;
		     coinsEarned = 0;
		     bonusCount = 0;
		     itemNames = null;
		     if (GameSaveData.nameTable == null) {
		    	 GameSaveData.loadNameTable();
		     }

		     // Names follow the order of ownedIds; the first matching name id is used, and an id
		     // with no match adds no name.
		     for (int j = 0; (GameSaveData.ownedIds != null) && (j < GameSaveData.ownedIds.length); j++) {
		       for (int k = 0; k < GameSaveData.nameIds.length; k++) {
		         if (GameSaveData.ownedIds[j] == GameSaveData.nameIds[k])
		         {
		        	 itemNames = TextUtil.appendString(itemNames, GameSaveData.nameTable[k]);
		           break;
		         }
		       }
		     }
			break;
		case 9:
			  GameSaveData.loadItemTables();
		      Equipment.loadTables();
		      fusionItems = null;

		      if (GameSaveData.itemBag != null)
		    	  for (int l = 0; l < GameSaveData.itemBag.length; l++)
		    	        {
		      		  // This i is the variable declared under case 3, which shares the switch
		      		  // block; moving that declaration breaks this case.
		      		  i = GameSaveData.indexOfItem(GameSaveData.itemBag[l][0]);
		    	          // Only type 5 items go into fusionItems here, while resetItemLists also
		    	          // adds type 2.
		    	          if (GameSaveData.itemTypes[i] == 5) { 
		    	        	  fusionItems = TextUtil.appendShort(fusionItems, GameSaveData.itemBag[l][0]);  	         			        
		                    }
		    	        }
		    cursorPos = 0;
			break;
		case 10:
			cursorCol = 0;
		    cursorIndex = 0;
		    helpMode = 1;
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
		 listA = null;
		 fusionItems = null; 
		 armorIds = null;

		 if (GameSaveData.itemBag != null)
		   for (int i = 0; i < GameSaveData.itemBag.length; i++)
		    {
		 	  int j = GameSaveData.indexOfItem(GameSaveData.itemBag[i][0]);
		      if (GameSaveData.itemTypes[j] == 1){
		    	  listA = TextUtil.appendShort(listA, GameSaveData.itemBag[i][0]);
		      }
		      else if (GameSaveData.itemTypes[j] == 2)	      
		    	  fusionItems = TextUtil.appendShort(fusionItems, GameSaveData.itemBag[i][0]);
		    
		      else if (GameSaveData.itemTypes[j] == 3)
		    	  armorIds = TextUtil.appendShort(armorIds, GameSaveData.itemBag[i][0]);
		      else if (GameSaveData.itemTypes[j] == 4)
		    	  armorIds = TextUtil.appendShort(armorIds, GameSaveData.itemBag[i][0]);
		      else if (GameSaveData.itemTypes[j] == 5)
		    	  fusionItems = TextUtil.appendShort(fusionItems, GameSaveData.itemBag[i][0]);  
		    } 
	}

}
