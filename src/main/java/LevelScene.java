/*
 * Generates and runs a 640 by 640 scrolling search level: background tiles, scattered scenery,
 * hidden target blocks and moving sprites, which the player searches with a scrolled cursor and a
 * select key. Work is split into resumable phases. prepare loads the sprite sheets, then load
 * fills the background entry table, arrange places the target blocks, travel adds scenery in
 * time-boxed slices and build creates the moving sprites. A phase returning false wants to be
 * called again, with step, subStep and placementsLeft holding its progress between calls. Every
 * placed object goes into sortedItems, which sets paint order and is what later placements test
 * for overlap, and targets are also listed in blocks. animate turns key input into cursor motion
 * and hit tests, and paintContent draws the layers in order and raises won once the last find's
 * animation ends.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelScene extends BaseScreen implements ByteConstants {
	/**
	 * Four row patterns of two frames each; load case 0 cycles through them. Frame 25 marks a gap
	 * where no tile is drawn and a frame-16 object may be placed instead.
	 */
	private static byte[][] rowTiles={{18,19},{18,25},{18,17},{18,25}};
	private byte step,subStep;
	private int entryCount;
	/**
	 * Background draw list with room for 300 rows of {frame, x, y}, indexed by the col* constants
	 * below. addEntry does not check the size, so the generators must stay within it.
	 */
	private int[][] entries=new int[300][3];
	private static int colType=0,colX=1,colY=2;
	/**
	 * Three 84 by 48 zones, created only for stage 1 in newInstance and placed by load case 1. Any
	 * method reading them must therefore run only in stage 1.
	 */
	private Point[] anchors;
	public byte spriteCount;
	public Tween[] sprites;
	private byte secondCount;
	private Tween[] secondSprites;
	/**
	 * Remaining placements of the current travel or load sub-step, kept across calls so a phase
	 * cut short by its time slice resumes where it stopped.
	 */
	private int placementsLeft;
	/**
	 * Sprite count for stage 2, indexed by difficulty.
	 */
	private static byte[] spriteCounts={10,10,20,20,30,30};
	/**
	 * scrollStep is the velocity gained per millisecond a direction key is held; friction scales
	 * the decay applied when no key is held on an axis.
	 */
	private int scrollStep,friction;
	private boolean moved;
	boolean lost;
	private Sprite cursor,targetCursor;
	public int posX,posY;
	private int targetX,targetY,dropX,dropY;
	/**
	 * Cursor position in 16.16 fixed point; posX and posY are its integer part.
	 */
	private final Point scrollPos;
	public final Point scrollVel;
	private Game game;
	private byte difficulty,stage;
	private SpriteSheet uiTiles,levelTiles;
	private LevelObject[] sortedItems;
	private int itemCount;
	public byte extraKind;
	/**
	 * won becomes true in paintContent only after allDone is set and the find animation has
	 * finished. active gates all key handling in animate.
	 */
	public boolean won=false,active,allDone;
	public LevelObject selected;
	public LevelObject[] blocks;
	public int blockCount;
	public byte bonusCount;
	public boolean allBonuses;
	/**
	 * -1 means no tiled overlay frame or no background fill colour.
	 */
	private int overlayFrame,bgColor;
	private Point hitPad=new Point();
	private int[] hitBox={0,0,0,0},otherBox={0,0,0,0};
	private Point probe=new Point();
	/**
	 * Shared scratch points for the camera step in animate, reused each frame instead of
	 * allocating.
	 */
	private static Point cameraStep=new Point(),halfView=new Point();

	/**
	 * Builds the stage's background. Most stages finish in one call and return true. Stage 4 needs
	 * three calls and stage 5 two, advancing step each time. Any other stage value, including -1
	 * after release, returns false.
	 */
	public final boolean load(){
		switch(stage){
			case 0:{
				overlayFrame=24;
				int tw=levelTiles.frameWidth(18);
				int th=levelTiles.frameHeight(18);
				int smallW=levelTiles.frameWidth(17);
				levelTiles.frameHeight(17);
				levelTiles.frameWidth(19);
				levelTiles.frameHeight(19);
				Game.rand(th);
				// Unary minus binds before the shift, so this is (-rand)>>1: a start up to half a
				// tile left of the edge, e.g. a draw of 30 gives -15.
				int startX=-Game.rand(tw)>>1;
				int row=Game.rand(4);
				int startCol=Game.rand(2);
				// rows are skewed with 16.16 fixed-point factors
				int maxX=levelWidth-(levelHeight*-24529>>16);
				int maxY=levelHeight;
				Point center=new Point();
				for(int rx=startX;rx<maxX;rx+=tw+4){
					int col=startCol;
					byte tile;
					for(int ry=rx*2196>>16;ry<maxY;ry+=levelTiles.frameHeight(tile)+7){
						tile=rowTiles[row][col];
						center.x=rx+(ry*-24529>>16)+Game.rand(3);
						center.y=ry+Game.rand(3);
						if(tile==25){
							// Unless the draw is 0, a frame-16 object is centred horizontally over
							// a random point of a frame-19-sized area and sits with its bottom on
							// that point. Nothing is drawn for the gap itself.
							if(Game.rand(4)>0){
								center.x+=Game.rand(levelTiles.frameWidth(19))
										-(levelTiles.frameWidth(16)>>1);
								center.y+=Game.rand(levelTiles.frameHeight(19))
										-levelTiles.frameHeight(16);
								placeObject((byte)16,center,false);
							}
						}else{
							// Shift is (tw-smallW)>>2 because >> binds looser than minus. With tw
							// 40 and smallW 24, frame 17 moves right by 4 and frame 19 left by 8.
							if(tile==17)center.x+=tw-smallW>>2;
							else if(tile==19)center.x-=tw-smallW>>1;
							// Only tiles touching the level are stored, which keeps the fixed-size
							// entries table from filling with off-level tiles.
							if(inBounds(center,levelTiles.frameWidth(tile),levelTiles.frameHeight(tile)))
								addEntry(tile,center.x,center.y);
							if((row&1)==1&&(col&1)==0){
								center.x+=(tw-levelTiles.frameWidth(21))*3>>3;
								center.y+=th>>2;
								placeObject((byte)21,center,false);
							}
						}
						if(tile!=18)tile=17;
						if(++col>=2)col-=2;
					}
					// The next column starts on the next row pattern, wrapping after four.
					if(++row>=4)row-=4;
				}
				return true;
			}
			case 1:{
				int dw=levelTiles.frameWidth(29),dh=levelTiles.frameHeight(29);
				// Starting each axis at a negative random offset and stepping by one frame size
				// tiles the whole level with randomly chosen frames and no gap at the top or left.
				for(int rx=-Game.rand(dw);rx<levelWidth;rx+=dw)
					for(int ry=-Game.rand(dh);ry<levelHeight;ry+=dh)
						addEntry(Game.rand(6)+29,rx,ry);
				Point anchorSize=new Point(84,48);
				Point corner=new Point();
				Point otherCorner=new Point();
				int aw=levelTiles.frameWidth(0),ah=levelTiles.frameHeight(0);
				// Each anchor is re-drawn until its 84 by 48 box misses every earlier anchor.
				// There is no retry limit, so the level must have room for all three.
				for(int i=0;i<3;i++){
					boolean placed=false;
					while(!placed){
						anchors[i].x=Game.nextRange(-aw,levelWidth-aw);
						anchors[i].y=Game.nextRange(-ah,levelHeight-ah);
						placed=true;
						for(int j=0;j<i;j++){
							corner.x=anchors[i].x+anchorSize.x;
							corner.y=anchors[i].y+anchorSize.y;
							otherCorner.x=anchors[j].x+anchorSize.x;
							otherCorner.y=anchors[j].y+anchorSize.y;
							if(Game.overlapsPoints(anchors[i],corner,anchors[j],otherCorner)){
								placed=false;
								break;
							}
						}
					}
					// Lays four frame-0 entries around the anchor. From (x,y) the steps give
					// (x+42,y+1), then (x+30,y+25), then (x-12,y+24).
					Point corners=new Point(anchors[i].x,anchors[i].y);
					addEntry(0,corners.x,corners.y);
					corners.x+=42;corners.y++;
					addEntry(0,corners.x,corners.y);
					corners.x-=12;corners.y+=24;
					addEntry(0,corners.x,corners.y);
					corners.x-=42;corners.y--;
					addEntry(0,corners.x,corners.y);
				}
				return true;
			}
			case 2:{
				int dw=levelTiles.frameWidth(44),dh=levelTiles.frameHeight(44);
				for(int rx=-Game.rand(dw);rx<levelWidth;rx+=dw)
					for(int ry=-Game.rand(dh);ry<levelHeight;ry+=dh)
						addEntry(Game.rand(5)+44,rx,ry);
				return true;
			}
			case 3:
				overlayFrame=36;
				return true;
			case 4:
				switch(step){
					case 0:
						// First call only sets the fill colour. The next call tiles, and the third
						// returns true.
						bgColor=14720097;
						break;
					case 1:{
						int dw=levelTiles.frameWidth(33),dh=levelTiles.frameHeight(33);
						for(int rx=-Game.rand(dw);rx<levelWidth;rx+=dw)
							for(int ry=-Game.rand(dh);ry<levelHeight;ry+=dh){
								int kind=Game.rand(6);
								// A draw of 5 leaves that grid cell empty.
								if(kind!=5)addEntry(kind+33,rx,ry);
							}
						break;
					}
					default:
						return true;
				}
				step++;
				return false;
			case 5:
				switch(step){
					case 0:{
						int dw=levelTiles.frameWidth(32),dh=levelTiles.frameHeight(32);
						for(int rx=-Game.rand(dw);rx<levelWidth;rx+=dw)
							for(int ry=-Game.rand(dh);ry<levelHeight;ry+=dh)
								addEntry(Game.rand(6)+32,rx,ry);
						step++;
						return false;
					}
					default:
						return true;
				}
			case 6:{
				overlayFrame=38;
				Point pos=new Point();
				pos.x=5;
				pos.y=Game.nextRange(1,levelHeight-levelTiles.frameHeight(0));
				// The left parent at x=5 gets child objects at its frame-0 part points. Children
				// skip overlap tests and are inserted directly.
				LevelObject leftParent=placeObject((byte)0,pos,false);
				int[] parentPoints=levelTiles.getPartPositions(0,null,0,-1);
				Point origin=new Point();
				// The frame data of frame 0 is read as x,y pairs, so i steps by 2; parentPoints must have
				// an even length. A byte index caps this at 127 entries.
				for(byte i=0;i<parentPoints.length;i+=2){
					byte tile=(byte)Game.nextRange(2,4);
					int[] childPoints=levelTiles.getPartPositions(tile,null,0,-1);
					// Places the child so its own first part point lands exactly on the parent's
					// point.
					origin.x=pos.x+parentPoints[i]-childPoints[0];
					origin.y=pos.y+parentPoints[i+1]-childPoints[1];
					LevelObject obj=new LevelObject(levelTiles,tile,origin,false);
					// A key one above the parent sorts the child after the parent, so the child
					// paints on top.
					obj.sortKey=leftParent.sortKey+1;
					addSorted(obj);
				}
				pos.x=Game.rand(levelTiles.frameWidth(1)>>3);
				// Pushes the right parent past the right edge by up to an eighth of its width, so
				// part of it hangs off the level.
				pos.x=levelWidth-levelTiles.frameWidth(1)+pos.x;
				pos.y=Game.nextRange(0,levelHeight-levelTiles.frameHeight(1));
				LevelObject rightParent=placeObject((byte)1,pos,false);
				parentPoints=levelTiles.getPartPositions(1,null,0,-1);
				origin=new Point();
				for(byte i=0;i<parentPoints.length;i+=2){
					byte tile=(byte)Game.nextRange(4,8);
					int[] childPoints=levelTiles.getPartPositions(tile,null,0,-1);
					origin.x=pos.x+parentPoints[i]-childPoints[0];
					origin.y=pos.y+parentPoints[i+1]-childPoints[1];
					LevelObject obj=new LevelObject(levelTiles,tile,origin,false);
					obj.sortKey=rightParent.sortKey+1;
					addSorted(obj);
				}
				return true;
			}
			case 7:
				overlayFrame=24;
				return true;
			case 8:{
				overlayFrame=29;
				Point pos=new Point();
				int tw=levelTiles.frameWidth(0);
				pos.x=Game.nextRange(tw>>1,tw*3>>2);
				// The object is pushed past the right edge by between half and three quarters of
				// its width. For width 80 that is x from 600 to 620, leaving 20 to 40 pixels
				// visible.
				pos.x=levelWidth-levelTiles.frameWidth(0)+pos.x;
				pos.y=Game.nextRange(0,levelHeight-levelTiles.frameHeight(0));
				placeObject((byte)0,pos,false);
				for(int i=0;i<5;i++){
					// Frame 1 goes in the upper-left quarter, frame 2 in the lower-left, each with
					// up to five tries. A failed run just leaves the object out.
					pos.x=Game.rand(levelWidth>>1);
					pos.y=Game.rand((levelHeight>>1)-levelTiles.frameHeight(1));
					if(placeObject((byte)1,pos,false)!=null)break;
				}
				for(int i=0;i<5;i++){
					pos.x=Game.rand(levelWidth>>1);
					pos.y=Game.nextRange(levelHeight>>1,levelHeight-levelTiles.frameHeight(2));
					if(placeObject((byte)2,pos,false)!=null)break;
				}
				// Frames 25 to 28 each get up to five tries anywhere in the level.
				for(int kind=25;kind<=28;kind++)
					for(int i=0;i<5;i++){
						pos.x=Game.rand(levelWidth);
						pos.y=Game.rand(levelHeight);
						if(placeObject((byte)kind,pos,false)!=null)break;
					}
				return true;
			}
			default:
				return false;
		}
	}

	private void addEntry(int type,int x,int y){
		entries[entryCount][colType]=type;
		entries[entryCount][colX]=x;
		entries[entryCount][colY]=y;
		entryCount++;
	}

	/**
	 * Places the searchable blocks, which must be in blocks before travel adds scenery, since
	 * tryPlace rejects scenery that would cover a block. Stage 9 skips the variant block and the
	 * stage's table pairs.
	 */
	public final boolean arrange(){
		if(stage!=9){
			spawnDefaults(true);
		}else{
			spawnDefaults(false);
		}
		byte[] spec;
		if(stage<Game.SCENE_PAIRS.length&&stage!=9
				&&(spec=Game.SCENE_PAIRS[stage])!=null)
			for(int i=0;i<spec.length;i++)
				placeFromTable(spec[i]);
		// allBonuses ends true only if every listed extra is unlocked, and stays true when the
		// stage lists none.
		allBonuses=true;
		byte[] extras;
		if(stage<Game.stageExtras.length&&(extras=Game.stageExtras[stage])!=null)
			for(int i=0;i<extras.length;i++)
				if(game.isUnlocked(extras[i])){
					// placeWithSprite loops until it fits, so obj is never null here.
					LevelObject obj=placeFromTable(Game.ITEM_ORDER[extras[i]]);
					obj.bonus=true;
					bonusCount++;
				}else allBonuses=false;
		if(stage==1){
			for(int i=0;i<blockCount;i++){
				LevelObject od=blocks[i];
				int[] bd=od.getBounds();bd[0]+=od.position.x;bd[1]+=od.position.y;
				bd[2]+=od.position.x;bd[3]+=od.position.y;overlapsAnchors(bd);
			}
			return true;
		}
		return true;
	}

	/**
	 * Adds scenery as a resumable state machine on subStep. A case that breaks moves to the next
	 * sub-step and returns false. A timed case returns false without advancing when its 850 ms
	 * slice runs out. default returns true once every sub-step is done.
	 */
	public final boolean travel(){
		switch(stage){
			case 0:
				switch(subStep){
					case 0:
						spawnEdges(false);
						break;
					case 1:
						spawnBurst(uiTiles,(byte)19,(byte)Game.nextRange(1,4),false);
						spawnBurst(uiTiles,(byte)19,(byte)Game.nextRange(1,4),true);
						break;
					case 2:
						spawnBurst((byte)22,(byte)3,false);
						spawnBurst((byte)23,(byte)5,false);
						break;
					case 3:
						// Sets the budget once and falls through. Later calls enter case 4
						// directly and continue counting down from the saved value.
						placementsLeft=getPlacementBudget();
						subStep++;
					case 4:
						placementsLeft=spawnTimed(placementsLeft);
						// spawnTimed returns the budget left; any positive value means the slice
						// expired and this sub-step must run again.
						if(placementsLeft>0)return false;
						break;
					default:
						return true;
				}
				subStep++;
				return false;
			case 1:
				switch(subStep){
					case 0:
						spawnEdges(true);
						break;
					case 1:
						// Three placements per anchor zone, all inside this one call. The 850 ms
						// check only restarts the timer. Once left runs out it becomes -1, which
						// ends the outer while.
						for(int i=0;i<3;i++){
							placementsLeft=3;
							while(placementsLeft>0){
								int left=(byte)placementsLeft;
								byte zone=(byte)i;
								long startTime=System.currentTimeMillis();
								// place in slices of at most 850 ms
								while(true){
									if(left-->0){
										placeNearBorder(zone);
										if(System.currentTimeMillis()-startTime<=850L)continue;
									}
									placementsLeft=left;
									break;
								}
							}
						}
						break;
					case 2:
						placementsLeft=Game.nextRange(10,21);
						subStep++;
					case 3:{
						long startTime=System.currentTimeMillis();
						// The count is kept in placementsLeft so that, when the 850 ms slice runs out, the
						// next call carries on where this one stopped.
						while(--placementsLeft>=0){
							int type=Game.rand(8);
							// Picks frames from 21 upward, e.g. a draw of 5 gives 26.
							type+=21;
							spawnBurst((byte)type,(byte)1,Game.rand(2)==1);
							if(System.currentTimeMillis()-startTime>850L)return false;
						}
						break;
					}
					case 4:
						placementsLeft=getPlacementBudget();
						subStep++;
					case 5:
						placementsLeft=spawnTimed(placementsLeft);
						if(placementsLeft>0)return false;
						break;
					default:
						return true;
				}
				subStep++;
				return false;
			case 2:
				switch(subStep){
					case 0:
						spawnEdges(true);
						break;
					case 1:
						placementsLeft=Game.nextRange(10,21);
						subStep++;
					case 2:{
						long startTime=System.currentTimeMillis();
						while(--placementsLeft>=0){
							int type=Game.rand(11);
							// Three bands of frames: draws 0 to 3 keep their value, 4 to 7 become
							// 26 to 29, 8 and up become 41 and above, e.g. 9 gives 42.
							if(type>=8)type+=33;
							else if(type>=4)type+=22;
							spawnBurst((byte)type,(byte)1,Game.rand(2)==1);
							if(System.currentTimeMillis()-startTime>850L)return false;
						}
						break;
					}
					case 3:
						placementsLeft=Game.nextRange(10,21);
						subStep++;
					case 4:{
						long startTime=System.currentTimeMillis();
						while(--placementsLeft>=0){
							int type;
							boolean flip;
							if((type=Game.rand(13))>=11){
								// Draws 11 and 12 become 0 and 1, then 21 and 24 (1+20+2+1),
								// always unflipped. Lower draws map to 30 upward with a random
								// flip.
								type-=11;type+=20+(type<<1)+1;flip=false;
							}else{
								type+=30;
								if(Game.rand(2)==1)flip=true;
								else flip=false;
							}
							spawnBurst((byte)type,(byte)1,flip);
							if(System.currentTimeMillis()-startTime>850L)return false;
						}
						break;
					}
					case 5:
						placementsLeft=getPlacementBudget();
						subStep++;
					case 6:
						placementsLeft=spawnTimed(placementsLeft);
						if(placementsLeft>0)return false;
						break;
					default:
						return true;
				}
				subStep++;
				return false;
			case 3:
				switch(subStep){
					case 0:
						spawnEdges(true);
						break;
					case 1:
						placementsLeft=Game.nextRange(10,16);
						subStep++;
					case 2:{
						long startTime=System.currentTimeMillis();
						while(--placementsLeft>=0){
							int type=Game.rand(5);
							type+=22;
							spawnBurst((byte)type,(byte)1,Game.rand(2)==1);
							if(System.currentTimeMillis()-startTime>850L)return false;
						}
						break;
					}
					case 3:
						placementsLeft=Game.nextRange(10,16);
						subStep++;
					case 4:{
						long startTime=System.currentTimeMillis();
						while(--placementsLeft>=0){
							int type=Game.rand(9);
							type+=27;
							spawnBurst((byte)type,(byte)1,Game.rand(2)==1);
							if(System.currentTimeMillis()-startTime>850L)return false;
						}
						break;
					}
					case 5:
						placementsLeft=getPlacementBudget();
						subStep++;
					case 6:
						placementsLeft=spawnTimed(placementsLeft);
						if(placementsLeft>0)return false;
						break;
					default:
						return true;
				}
				subStep++;
				return false;
			case 4:
				switch(subStep){
					case 0:
						spawnEdges(true);
						break;
					case 1:
						placementsLeft=Game.nextRange(10,21);
						subStep++;
					case 2:{
						long startTime=System.currentTimeMillis();
						while(--placementsLeft>=0){
							spawnBurst((byte)Game.rand(6),(byte)1,Game.rand(2)==1);
							if(System.currentTimeMillis()-startTime>850L)return false;
						}
						break;
					}
					case 3:
						placementsLeft=Game.nextRange(10,21);
						subStep++;
					case 4:{
						long startTime=System.currentTimeMillis();
						while(--placementsLeft>=0){
							spawnBurst((byte)(Game.rand(8)+25),(byte)1,Game.rand(2)==1);
							if(System.currentTimeMillis()-startTime>850L)return false;
						}
						break;
					}
					case 5:
						placementsLeft=getPlacementBudget();
						subStep++;
					case 6:
						placementsLeft=spawnTimed(placementsLeft);
						if(placementsLeft>0)return false;
						break;
					default:
						return true;
				}
				subStep++;
				return false;
			case 5:
				switch(subStep){
					case 0:
						spawnEdges(false);
						break;
					case 1:
						placementsLeft=Game.nextRange(15,26);
						subStep++;
					case 2:{
						long startTime=System.currentTimeMillis();
						while(--placementsLeft>=0){
							int type;
							// The modulo folds draws 15 to 18 back onto 0 to 3, so frames 17 to 20
							// come up twice as often; e.g. 16 gives 1, then 18.
							boolean flip=(type=Game.rand(19)%15+17)<32?Game.rand(2)==1:false;
							spawnBurst((byte)type,(byte)1,flip);
							if(System.currentTimeMillis()-startTime>850L)return false;
						}
						break;
					}
					case 3:
						placementsLeft=getPlacementBudget();
						subStep++;
					case 4:
						placementsLeft=spawnTimed(placementsLeft);
						if(placementsLeft>0)return false;
						break;
					default:
						return true;
				}
				subStep++;
				return false;
			case 6:
				// Stages 6 to 8 run the whole budget in this call, ignoring the 850 ms slices, and
				// finish at once.
				for(int left=getPlacementBudget();left>0;left=spawnTimed(left)){}
				return true;
			case 7:
				for(int left=getPlacementBudget();left>0;left=spawnTimed(left)){}
				return true;
			case 8:
				for(int left=getPlacementBudget();left>0;left=spawnTimed(left)){}
				return true;
			case 9:
				switch(subStep){
					case 0:
						spawnEdges(true);
						break;
					case 1:
						// Stage 9 has no scattered bursts, so its timed phase gets 50 extra
						// placements.
						placementsLeft=getPlacementBudget()+50;
						subStep++;
					case 2:
						placementsLeft=spawnTimed(placementsLeft);
						if(placementsLeft>0)return false;
						break;
					default:
						return true;
				}
				subStep++;
				return false;
			default:
				return false;
		}
	}

	/**
	 * Creates the moving sprites for stages 2 and 3; other stages have none. It always returns
	 * true.
	 */
	public final boolean build(){
		switch(stage){
			case 2:
				// spriteCounts is indexed by difficulty, so difficulty must stay within 0..5.
				spriteCount=spriteCounts[difficulty];
				sprites=new Tween[spriteCount];
				for(byte b=0;b<spriteCount;b++){
					int y=Game.nextRange(-levelTiles.frameHeight(24),levelHeight);
					// Frame 20 plus b*6/spriteCount spreads the sprites evenly over six frames;
					// with 10 sprites, b=9 gives 54/10=5, frame 25.
					sprites[b]=new Tween(levelTiles,20+b*6/spriteCount,
							new Point(-levelTiles.frameWidth(24),y),
							new Point(levelWidth,y),
							80000+Game.nextRange(-20000,20000));
					// A random start point along the path keeps the sprites from moving in step.
					sprites[b].setPercent(Game.rand(256));
					sprites[b].start();
				}
				return true;
			case 3:
				// Difficulty 2 gives 15 sprites, 3 gives 30, and any other value 45.
				secondCount=(difficulty==2)?(byte)15:(difficulty==3)?(byte)30:(byte)45;
				secondSprites=new Tween[secondCount];
				for(byte b=0;b<secondCount;b++){
					int y=Game.nextRange(-levelTiles.frameHeight(20),levelHeight);
					// Bit 1 of b sets the direction, so sprites 0 and 1 run one way, 2 and 3 the
					// other, and so on. Bit 0 picks frame 20 or 21.
					boolean dir=((b>>1)&1)==1;
					secondSprites[b]=new Tween(levelTiles,20+(b&1),
							(short)(game.screenSize.y>>5),(short)(game.screenSize.x>>1),
							(short)Game.rand(360),
							(dir?(new Point(levelWidth,y)):(new Point(-levelTiles.frameWidth(21),y))),
							(dir?(new Point(-levelTiles.frameWidth(21),y)):(new Point(levelWidth,y))),
							40000+Game.nextRange(-20000,20000));
					secondSprites[b].setPercent(Game.rand(256));
					secondSprites[b].start();
				}
				return true;
			default:
				return true;
		}
	}

	/**
	 * Up to five random tries with a frame from nextRange(minKind,maxKind). The random point
	 * becomes the object's bottom centre. Height is added to the y range so bottoms can reach past
	 * the lower edge. Returns null if all five tries are rejected.
	 */
	private LevelObject spawnRandom(int minKind,int maxKind,boolean horizontal){
		Point pos=new Point();
		for(int i=0;i<5;i++){
			pos.x=Game.rand(levelWidth);
			pos.y=Game.rand(levelHeight+levelTiles.frameHeight(minKind));
			byte type=(byte)Game.nextRange(minKind,maxKind);
			pos.x-=levelTiles.frameWidth(type)>>1;
			pos.y-=levelTiles.frameHeight(type);
			LevelObject result;
			if((result=placeObject(type,pos,horizontal))!=null){
				return result;
			}
		}
		return null;
	}

	// spawns up to n objects within an 850 ms slice and returns what is left
	private int spawnTimed(int n){
		long startTime=System.currentTimeMillis();
		do{
			// Each pass uses one unit of budget whether or not its placement succeeds. A spent
			// budget returns n after the decrement, e.g. -1 for 0, which callers treat like zero.
			if(n--<=0)return n;
			if(stage==1){
				placeNearBorder((byte)3);
			}else{
				Point pos=new Point();
				Point low=new Point();
				Point high=new Point();
				boolean horizontal=Game.rand(2)==1;
				switch(stage){
					case 0:{
						int aw=levelTiles.frameWidth(5);
						int ah=levelTiles.frameHeight(5);
						Point half=new Point(aw>>3,ah>>4);
						for(byte i=0;i<5;i++){
							pos.x=Game.rand(levelWidth);
							pos.y=Game.rand(levelHeight+(ah>>1));
							low.x=pos.x-half.x;low.y=pos.y-half.y;
							high.x=pos.x+half.x;high.y=pos.y+half.y;
							boolean hasEntries;
							if(entryCount>0){
								Point first=new Point(entries[0][colX],entries[0][colY]);
								int firstType=entries[0][colType];
								new Point(levelTiles.frameWidth(firstType)+first.x,
										levelTiles.frameHeight(firstType)+first.y);
								hasEntries=true;
							}else{
								hasEntries=false;
							}
							// With any background entries the frame comes from rand(9), otherwise
							// from nextRange(9,16).
							byte type=hasEntries?(byte)Game.rand(9):(byte)Game.nextRange(9,16);
							pos.x-=levelTiles.frameWidth(type)>>1;
							pos.y-=levelTiles.frameHeight(type);
							if(placeObject(type,pos,horizontal)!=null){
								break;
							}
						}
						break;
					}
					case 2:
						spawnRandom(4,19,horizontal);
						break;
					case 3:
						spawnRandom(0,15,horizontal);
						break;
					case 4:
						spawnRandom(6,24,horizontal);
						break;
					case 5:{
						Point second=new Point();
						// Half the time an object with part points is placed with a second,
						// mirrored object hung from it. Only unattached objects may be flipped.
						boolean attach=Game.rand(2)==1;
						boolean flipFirst=(!attach)&&Game.rand(2)==1;
						for(byte i=0;i<5;i++){
							pos.x=Game.rand(levelWidth);
							pos.y=Game.rand(levelHeight+levelTiles.frameHeight(0));
							byte type;
							do{
								type=(byte)Game.nextRange(0,1+(attach?14:16));
							}while(attach&&levelTiles.countParts(type,-1)==0);
							// Subtracting the full width and height makes the random point the
							// bottom-right corner.
							pos.x-=levelTiles.frameWidth(type);
							pos.y-=levelTiles.frameHeight(type);
							if(placeObject(type,pos,flipFirst)!=null){
								if(attach){
									for(byte k=0;k<5;k++){
										byte attachType;
										do{
											attachType=(byte)Game.nextRange(0,15);
										}while(levelTiles.countParts(attachType,-1)==0);
										int[] anchor=levelTiles.getPartPositions(attachType,null,0,-1);
										// Offsets the attached frame's first part point for the
										// mirrored placement below: x is measured from the right
										// edge and y is negated.
										anchor[0]-=levelTiles.frameWidth(attachType);
										anchor[1]=-anchor[1];
										int[] base=levelTiles.getPartPositions(type,null,0,-1);
										second.x=pos.x+base[0]+anchor[0];
										second.y=pos.y+base[1]+anchor[1];
										if(placeObject(attachType,second,true)!=null){
											break;
										}
									}
								}
								// Ends the five tries once the main object is placed, even if its
								// attachment failed.
								break;
							}
						}
						break;
					}
					case 6:
						spawnRandom(2,36,horizontal);
						break;
					case 7:
						spawnRandom(0,23,horizontal);
						break;
					case 8:
						spawnRandom(3,16,horizontal);
						break;
					case 9:
						for(byte i=0;i<5;i++){
							byte type=(byte)Game.rand(5);
							pos.x=Game.rand(levelWidth);
							// Stage 9 draws scenery from uiTiles frames 25 upward, bottom-centred
							// like spawnRandom.
							pos.y=Game.rand(levelHeight+uiTiles.frameHeight(type+25));
							pos.x-=uiTiles.frameWidth(type+25)>>1;
							pos.y-=uiTiles.frameHeight(type+25);
							if(tryPlace(uiTiles,(byte)(type+25),pos,horizontal)!=null){
								break;
							}
						}
						break;
					default:
						break;
				}
			}
		}while(System.currentTimeMillis()-startTime<=850L);
		return n;
	}

	/**
	 * Zones 0 to 2 place a frame chosen from nextRange(16,21) inside that anchor, kept a
	 * quarter-margin from its edges. Zone 3 and up places a frame chosen from nextRange(1,16)
	 * anywhere outside all anchors. Up to five tries; returns null if all are rejected.
	 */
	private LevelObject placeNearBorder(byte zone){
		boolean flip=Game.rand(2)==1;
		Point anchorSize=new Point(84,48);
		// The margins come from frame 8: half its width and an eighth of its height, then halved
		// again into quarter.
		Point border=new Point(levelTiles.frameWidth(8)>>1,levelTiles.frameHeight(8)>>3);
		Point quarter=new Point(border.x>>1,border.y>>1);
		Point b1=new Point(),b2=new Point();
		for(byte i=0;i<5;i++){
			Point pos=new Point();
			byte type;
			if(zone>=3){
				int[] box={0,0,0,0};
				do{
					pos.x=Game.rand(levelWidth);
					pos.y=Game.rand(levelHeight+border.y);
					b1.x=pos.x-quarter.x;b1.y=pos.y-quarter.y;
					b2.x=pos.x+quarter.x;b2.y=pos.y+quarter.y;
					box[0]=b1.x;box[1]=b1.y;
					box[2]=b2.x;box[3]=b2.y;
				}while(overlapsAnchors(box));
				type=(byte)Game.nextRange(1,16);
			}else{
				pos.x=Game.nextRange(anchors[zone].x+quarter.x,anchors[zone].x+anchorSize.x-quarter.x);
				pos.y=Game.nextRange(anchors[zone].y+quarter.y,anchors[zone].y+anchorSize.y-quarter.y);
				type=(byte)Game.nextRange(16,21);
			}
			pos.x-=levelTiles.frameWidth(type)>>1;
			pos.y-=levelTiles.frameHeight(type);
			LevelObject placed;
			if((placed=placeObject(type,pos,flip))!=null){
				return placed;
			}
		}
		return null;
	}

	/**
	 * True when the box {x1,y1,x2,y2} overlaps any of the three 84 by 48 anchor rectangles.
	 */
	private boolean overlapsAnchors(int[] box){
		Point anchorSize=new Point(84,48);
		Point c1=new Point(box[0],box[1]);
		Point c2=new Point(box[2],box[3]);
		Point corner=new Point();
		for(int i=0;i<3;i++){
			corner.x=anchors[i].x+anchorSize.x;
			corner.y=anchors[i].y+anchorSize.y;
			if(Game.overlapsPoints(c1,c2,anchors[i],corner)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates a scene with its phase counters at zero, no overlay and no fill. Stage 1 gets three
	 * empty anchor points; it must be followed by prepare before any build phase runs.
	 */
	public static LevelScene newInstance(byte stage,byte difficulty){
		LevelScene level=new LevelScene(stage,difficulty);
		level.subStep=0;level.step=0;
		level.overlayFrame=-1;level.entryCount=0;
		level.bgColor=-1;
		switch(level.stage){
			case 1:level.anchors=new Point[3];
				for(int i=0;i<level.anchors.length;i++)level.anchors[i]=new Point();break;
			case 2:level.spriteCount=0;break;
			case 3:level.secondCount=0;break;
			default:break;
		}
		return level;
	}

	private LevelScene(byte stage,byte difficulty){
		super(false);
		this.stage=stage;
		this.difficulty=difficulty;
		scrollPos=new Point();
		scrollVel=new Point();
		game=GloftWALL.instance.canvas;
		// The level size is fixed at 640 by 640 here. All generators and the scroll clamps in
		// animate use these values.
		levelWidth=640;
		levelHeight=640;
		active=false;allDone=false;
		selected=null;bonusCount=0;extraKind=-1;allBonuses=false;
		sortedItems=new LevelObject[300];itemCount=0;
		blocks=new LevelObject[15];blockCount=0;
	}

	/**
	 * Stages 0 to 2 load level sheet stage from set "/16", stages 3 and 4 sheet stage-3 from
	 * "/17", and higher stages sheet stage-5 from "/18". Each set is released after its load.
	 */
	public final boolean prepare(){
		if(stage<3){
			Game.loadResourceSet("/16");
			levelTiles=Game.loadSheet(stage,1);
			Game.releaseResources();
		}else if(stage<5){
			Game.loadResourceSet("/17");
			levelTiles=Game.loadSheet(stage-3,1);
			Game.releaseResources();
		}else{
			Game.loadResourceSet("/18");
			levelTiles=Game.loadSheet(stage-5,1);
			Game.releaseResources();
		}
		Game.loadResourceSet("/18");
		// The UI sheet is always sheet 4 of "/18" and is shared through GameState.titleSheet.
		// Stage 1 draws it with palette 1.
		GameState.titleSheet=Game.loadSheet(4,0);
		uiTiles=GameState.titleSheet;
		if(stage==1){
			uiTiles.setPalette(1);
		}else{
			uiTiles.setPalette(0);
		}
		Game.releaseResources();
		scrollStep=12;
		friction=640;
		cursor=new Sprite(uiTiles,0,0);
		// Starts the cursor at the level centre.
		posX=320;posY=320;
		cursor.setTrack(0,-1);
		reset();
		targetCursor=new Sprite(uiTiles,0,0);
		lost=false;
		return true;
	}

	/**
	 * Sets stage to -1, so load and travel return false after this.
	 */
	public final void release(){
		for(int i=0;i<blockCount;i++){
			// Clears each block's effects before the arrays are dropped.
			blocks[i].clearEffects();
		}
		clearScreen();
		blocks=null;
		sortedItems=null;
		cursor=null;
		targetCursor=null;
		uiTiles=null;
		GameState.titleSheet=null;
		levelTiles=null;
		if(spriteCount>0&&sprites!=null){
			for(int i=0;i<sprites.length;i++)sprites[i]=null;
			sprites=null;
		}
		if(secondCount>0&&secondSprites!=null){
			for(int i=0;i<secondSprites.length;i++)secondSprites[i]=null;
			secondSprites=null;
		}
		stage=-1;
		System.gc();
	}

	/**
	 * Runs each frame with elapsed time dt. It moves the cursor from held keys, handles a select
	 * press, applies friction and clamps, eases the camera toward the cursor and restarts finished
	 * sprites.
	 */
	public final void animate(int dt){
		super.animate(dt);
		cursor.advance(Game.frameTime);
		targetCursor.advance(Game.frameTime);
		Game.hudCursor.advance(Game.frameTime);
		if(cursor.isFinished())cursor.setTrack(0,-1);
		LevelObject block=null;
		for(int i=0;i<blockCount;i++){
			block=blocks[i];
			block.animate(dt);
		}
		boolean scrollY=true,scrollX=true;
		boolean fired=active&&Game.isKeyPressed(5);
		if(active&&(Game.isKeyHeld(3)||Game.isKeyHeld(7)||Game.isKeyHeld(13))){
			scrollVel.x-=scrollStep*dt;
			// Pressing against current motion zeroes the velocity at once instead of braking
			// first.
			if(scrollVel.x>0)scrollVel.x=0;
		}else if(active&&(Game.isKeyHeld(4)||Game.isKeyHeld(9)||Game.isKeyHeld(15))){
			scrollVel.x+=scrollStep*dt;
			if(scrollVel.x<0)scrollVel.x=0;
		}else{
			scrollX=false;
		}
		if(active&&(Game.isKeyHeld(1)||Game.isKeyHeld(7)||Game.isKeyHeld(9))){
			scrollVel.y-=scrollStep*dt;
			if(scrollVel.y>0)scrollVel.y=0;
		}else if(active&&(Game.isKeyHeld(2)||Game.isKeyHeld(13)||Game.isKeyHeld(15))){
			scrollVel.y+=scrollStep*dt;
			if(scrollVel.y<0)scrollVel.y=0;
		}else{
			scrollY=false;
		}
		if(fired){
			selected=null;
			int i;
			// Takes the first unfound block whose width by height box contains the cursor.
			for(i=0;i<blockCount;i++){
				block=blocks[i];
				if(!block.found){
					Point cursorPos=new Point(posX,posY);
					int bx=block.getX(0);
					int by=block.getY(0);
					if(cursorPos.x>=bx&&cursorPos.x<bx+block.width
							&&cursorPos.y>=by&&cursorPos.y<by+block.height){
						break;
					}
				}
			}
			// If nothing matched, block still holds the last block scanned, so it is cleared.
			if(i==blockCount)block=null;
			if(block!=null){
				// A hit counts down itemsLeft, plays sound 15 for bonus blocks and 18 otherwise,
				// and starts the find animation at the cursor.
				GameState.itemsLeft--;
				game.playEffect(block.bonus?15:18);
				selected=block;
				block.found=true;
				Tween eff=new Tween(600,200,false);
				dropX=posX;dropY=posY;
				Game.hudCursor.setTrack(0,1);
				Game.hudCursor.setFrameIndex(0);
				block.addEffect(eff);
				eff.start();
				allDone=true;
				// allDone is true only when every block is found.
				for(int j=0;j<blockCount;j++){
					if(!blocks[j].found){
						allDone=false;
						break;
					}
				}
			}else{
				// A miss sets lost and marks the spot with the target cursor's track 2.
				lost=true;
				game.playEffect(27);
				targetX=posX;targetY=posY;
				targetCursor.setTrack(2,1);
				targetCursor.setFrameIndex(0);
			}
			cursor.setTrack(1,1);
			cursor.setFrameIndex(0);
		}
		// scroll position is kept in 16.16 fixed point
		scrollPos.x+=scrollVel.x*dt;
		scrollPos.y+=scrollVel.y*dt;
		if(scrollPos.x<0){
			scrollPos.x=0;
			scrollVel.x=0;
		}else if(scrollPos.x>(levelWidth-9)<<16){
			scrollPos.x=(levelWidth-9)<<16;
			scrollVel.x=0;
		}
		if(scrollPos.y<0){
			scrollPos.y=0;
			scrollVel.y=0;
		}else if(scrollPos.y>(levelHeight-18)<<16){
			scrollPos.y=(levelHeight-18)<<16;
			scrollVel.y=0;
		}
		posX=scrollPos.x>>16;
		posY=scrollPos.y>>16;
		// Once set here, moved keeps the camera following the cursor.
		if(scrollY||scrollX||fired)moved=true;
		if(scrollX==false){
			int resistance=(scrollVel.x>0)?1:0;
			// Decay per frame is about (friction*dt>>8)/256 of the velocity. With friction 640 and
			// dt 50 the factor is 125, so 65536 drops to 33536.
			scrollVel.x-=(scrollVel.x>>8)*((friction*dt)>>8);
			// Stops below 4096, or when a large dt made the decay overshoot past zero and flip the
			// sign.
			if(Game.absInt(scrollVel.x)<4096||resistance!=((scrollVel.x>0)?1:0))
				scrollVel.x=0;
		}
		if(scrollY==false){
			int resistance=(scrollVel.y>0)?1:0;
			scrollVel.y-=(scrollVel.y>>8)*((friction*dt)>>8);
			if(Game.absInt(scrollVel.y)<4096||resistance!=((scrollVel.y>0)?1:0))
				scrollVel.y=0;
		}
		if(moved){
			Point view=offset;
			cameraStep.x=0;cameraStep.y=0;
			halfView.x=width>>1;
			halfView.y=height>>1;
			cameraStep.x=posX-(view.x+halfView.x);
			// The camera moves a fraction of the distance to the cursor, shifted by min(screen
			// side)/100. A 176-pixel side gives a shift of 1, half the distance, and 240 gives 2,
			// a quarter.
			cameraStep.x>>=Game.min(game.screenSize.x,game.screenSize.y)/100;
			cameraStep.y=posY-(view.y+halfView.y);
			cameraStep.y>>=Game.min(game.screenSize.x,game.screenSize.y)/100;
			scrollBy(cameraStep);
		}
		Tween sp=null;
		int cy=0;
		if(stage==2){
			for(int i=0;i<spriteCount;i++){
				sp=sprites[i];
				sp.update(dt,null);
				// Finished sprites restart from the left edge at a new random y.
				if(sp.isFinished()){
					cy=Game.nextRange(-levelTiles.frameHeight(24),levelHeight);
					sp.setPositions(new Point(-levelTiles.frameWidth(24),cy),
							(new Point(levelWidth,cy)));
					sp.rewind();
					sp.start();
				}
			}
		}else if(stage==3){
			for(int i=0;i<secondCount;i++){
				sp=secondSprites[i];
				sp.update(dt,null);
				if(sp.isFinished()){
					cy=Game.nextRange(-levelTiles.frameHeight(20),levelHeight);
					sp.setSwingPath(new Point(-levelTiles.frameWidth(21),cy),
							(new Point(levelWidth,cy)));
					sp.rewind();
					sp.start();
				}
			}
		}
	}

	/**
	 * Paints in layers: fill colour, tiled overlay, stage 9 font tiling, background entries,
	 * sorted objects, sprites, then cursors. Entries and objects outside the clip are skipped.
	 */
	public final void paintContent(TranslatedGraphics screen){
		int x=getX(0),y=getY(0);
		if(bgColor!=-1){
			screen.setColor(new Vibration(bgColor));
			screen.fillRect(x,y,width,height);
		}
		if(width>0&&height>0)screen.pushClip(x,y,width,height);
		screen.translate(x-offset.x,y-offset.y);
		int w=width,h=height;
		if(overlayFrame!=-1){
			paintTiled(screen.graphics,levelTiles,overlayFrame,x,y,w,h);
		}
		if(stage==9){
			paintTiled(screen.graphics,GameState.activeFont,0,x,y,w,h);
		}
		for(int i=0;i<entryCount;i++){
			if(screen.intersectsClip(entries[i][colX],entries[i][colY],
					(entries[i][colX]+levelTiles.frameWidth(entries[i][colType])),
					(entries[i][colY]+levelTiles.frameHeight(entries[i][colType])))){
				levelTiles.drawFrame(screen.graphics,entries[i][colType],
						entries[i][colX]-offset.x+x,entries[i][colY]-offset.y+y,0,0,0);
			}
		}
		// sortedItems ascends by sortKey, so objects lower in the level paint later and cover
		// those above.
		for(int i=0;i<itemCount;i++){
			LevelObject obj=sortedItems[i];
			if(obj.visible){
				int theX=obj.getX(0);
				int theY=obj.getY(0);
				if(screen.intersectsClip(theX,theY,theX+obj.width,theY+obj.height)){
					obj.paint(screen);
				}
			}
		}
		if(stage==2){
			for(byte i=0;i<spriteCount;i++){
				sprites[i].draw(screen);
			}
		}else if(stage==3){
			for(byte i=0;i<secondCount;i++){
				secondSprites[i].draw(screen);
			}
		}
		// In stage 1 the UI sheet is switched to palette 0 for the cursors and restored
		// afterwards.
		int prev=uiTiles.getPalette();
		if(prev==1)uiTiles.setPalette(0);
		targetCursor.x=targetX-offset.x+x;
		targetCursor.y=targetY-offset.y+y;
		targetCursor.draw();
		cursor.x=posX-offset.x+x;
		cursor.y=posY-offset.y+y;
		// The main cursor is hidden while the find animation plays.
		if(Game.hudCursor.isFinished()){
			cursor.draw();
		}
		if(prev==1)uiTiles.setPalette(1);
		// won waits for the last find's animation to finish.
		if(allDone&&Game.hudCursor.isFinished())won=true;
		Game.hudCursor.x=dropX-offset.x+x;
		Game.hudCursor.y=dropY-offset.y+y;
		Game.hudCursor.draw();
		screen.translate(offset.x-x,offset.y-y);
		if(width>0&&height>0)screen.popClip();
	}

	private void paintTiled(Graphics g,SpriteSheet sheet,int frame,
			int x,int y,int w,int h){
		int fw=sheet.frameWidth(frame);
		int fh=sheet.frameHeight(frame);
		// Starting at x minus offset modulo the frame size makes the tiling scroll with the view.
		// With offset 130 and width 64, it starts at x-2.
		for(int ix=x-offset.x%fw;ix<x+w;ix+=fw){
			for(int iy=y-offset.y%fh;iy<y+h;iy+=fh){
				sheet.drawFrame(g,frame,ix,iy,0,0,0);
			}
		}
	}

	public final LevelObject createObject(byte type){
		return new LevelObject(levelTiles,type);
	}

	/**
	 * True when the w by h box at p overlaps the level at all. A box at x=-10 with w=10 ends at 0
	 * and is rejected.
	 */
	private boolean inBounds(Point p,int w,int h){
		if(p.x+w<=0||p.y+h<=0||p.x>=levelWidth||p.y>=levelHeight)
			return false;
		return true;
	}

	private LevelObject placeObject(byte type,Point pos,boolean flip){
		return tryPlace(levelTiles,type,pos,flip);
	}

	/**
	 * Returns null when the position fails inBounds (tested with this screen's width and height)
	 * or overlaps anything already placed. Otherwise the object is inserted in draw order and
	 * returned.
	 */
	private LevelObject tryPlace(SpriteSheet sheet,byte type,Point pos,boolean flip){
		if(!inBounds(pos,width,height))return null;
		LevelObject obj=new LevelObject(sheet,type,pos,flip);
		// Padding grows the test box by 10 on difficulty 2, 5 on 3, and 1 otherwise.
		int pad=(difficulty==2)?10:(difficulty==3)?5:1;
		hitPad.set(pad,pad);
		hitBox=obj.getBounds();
		hitBox[0]+=pos.x;hitBox[1]+=pos.y;
		hitBox[2]+=pos.x;hitBox[3]+=pos.y;
		// The sort key is the object's top edge in level coordinates, taken before padding.
		obj.sortKey=hitBox[1];
		hitBox[0]-=hitPad.x;hitBox[1]-=hitPad.y;
		hitBox[2]+=hitPad.x;hitBox[3]+=hitPad.y;
		int cnt=0;
		LevelObject other=null;
		while(cnt<itemCount){
			other=sortedItems[cnt++];
			otherBox=other.getBounds();
			otherBox[0]+=other.position.x;otherBox[1]+=other.position.y;
			otherBox[2]+=other.position.x;otherBox[3]+=other.position.y;
			// Only the new object's box is padded; existing boxes are used as they are.
			if(Game.overlapsArrays(hitBox,otherBox))return null;
		}
		LevelObject block=null;
		for(int i=0;i<blockCount;i++){
			block=blocks[i];
			// overlaps returns false when the block's top is below the new object's key. So only
			// an object that would sort after a block, and so paint over it, is rejected for
			// covering it.
			if(overlaps(block,block.position.y+block.getTopOffset(),
					obj,obj.sortKey))return null;
		}
		return addSorted(obj);
	}

	// keeps sortedItems ordered by sortKey
	private LevelObject addSorted(LevelObject obj){
		if(itemCount==0){
			sortedItems[itemCount++]=obj;
			return obj;
		}
		int i=0;
		while(i<itemCount){
			if(obj.sortKey<sortedItems[i].sortKey)break;
			i++;
		}
		for(int j=itemCount;j>i;j--)sortedItems[j]=sortedItems[j-1];
		sortedItems[i]=obj;
		itemCount++;
		return obj;
	}

	private void spawnBurst(byte type,byte count,boolean flip){
		spawnBurst(levelTiles,type,count,flip);
	}

	/**
	 * Places count objects, each with up to five random tries. Failed tries are dropped silently.
	 */
	private void spawnBurst(SpriteSheet sheet,byte type,byte count,boolean flip){
		while(count-->0){
			for(byte i=0;i<5;i++){
				probe.x=Game.rand(levelWidth);
				probe.y=Game.rand(levelHeight);
				if(tryPlace(sheet,type,probe,flip)!=null){
					break;
				}
			}
		}
	}

	private LevelObject placeByName(String caption,byte frame){
		return placeWithSprite(caption,uiTiles,frame);
	}

	private LevelObject placeFromTable(byte idx){
		return placeWithSprite(Game.getItemName(idx),uiTiles,Game.DISPLAY_ORDER[idx]);
	}

	/**
	 * Re-draws the position until it clears every placed object, with no retry limit. The object
	 * is added to both sortedItems and blocks, and blocks holds 15 entries.
	 */
	public final LevelObject placeWithSprite(String caption,SpriteSheet sheet,byte type){
		LevelObject placedObj=new LevelObject(caption,sheet,type);
		int[] localBounds=placedObj.getLocalBounds();
		boolean ok=false;
		int[] ownBounds=null,otherBounds=null;
		while(!ok){
			// The x range keeps the bounds 9 pixels inside the right edge and y keeps them 18
			// inside the bottom, matching the cursor clamp in animate.
			placedObj.position.x=Game.rand(levelWidth-(localBounds[2]-localBounds[0])-9)-localBounds[0];
			placedObj.position.y=Game.rand(levelHeight-(localBounds[3]-localBounds[1])-18)-localBounds[1];
			placedObj.sortKey=placedObj.position.y+placedObj.getTopOffset();
			ok=true;
			for(int i=0;i<itemCount;i++){
				LevelObject other=sortedItems[i];
				ownBounds=placedObj.getBounds();
				otherBounds=other.getBounds();
				Point p[]={new Point(),new Point(),new Point(),new Point()};
				p[0].x=placedObj.position.x+ownBounds[0];
				p[0].y=placedObj.position.y+ownBounds[1];
				p[1].x=placedObj.position.x+ownBounds[2];
				p[1].y=placedObj.position.y+ownBounds[3];
				p[2].x=other.position.x+otherBounds[0];
				p[2].y=other.position.y+otherBounds[1];
				p[3].x=other.position.x+otherBounds[2];
				p[3].y=other.position.y+otherBounds[3];
				if(Game.rectsOverlapInt(p[0].x,p[0].y,p[1].x,p[1].y,p[2].x,p[2].y,p[3].x,p[3].y)
						||overlaps(placedObj,placedObj.sortKey,other,
								other.position.y+other.height)){
					ok=false;
					break;
				}
			}
		}
		addSorted(placedObj);
		blocks[blockCount++]=placedObj;
		return placedObj;
	}

	private void spawnDefaults(boolean variants){
		placeByName(Game.getText(18),(byte)22);
		placeByName(Game.getText(84),(byte)30);
		placeByName(Game.getText(86),(byte)32);
		placeByName(Game.getText(85),(byte)31);
		placeByName(Game.getText(19),(byte)15);
		if(variants){
			// The variant block uses one of five frames from 25 up, and extraKind keeps which one.
			extraKind=(byte)(25+Game.rand(5));
			placeByName(Game.getText(83),extraKind);
		}
	}

	private void spawnEdges(boolean walls){
		Point sideAnchor=new Point();
		int sideW=uiTiles.frameWidth(8);
		int sideH=uiTiles.frameHeight(8);
		// The step is applied before the test, so the first object sits at -sideH plus one random
		// step. Each step is at least sideH, so objects down the left edge do not stack.
		for(sideAnchor.y=-sideH;(sideAnchor.y+=Game.nextRange(sideH,levelHeight))<levelHeight-sideH;)
			tryPlace(uiTiles,(byte)8,sideAnchor,false);
		// The same column runs down the right edge, flipped.
		for(sideAnchor.x=levelWidth-sideW,sideAnchor.y=-sideH;
				(sideAnchor.y+=Game.nextRange(sideH,levelHeight))<levelHeight-sideH;)
			tryPlace(uiTiles,(byte)8,sideAnchor,true);
		for(byte i=(byte)Game.nextRange(3,7);i-->0;)
			for(byte j=0;j<5;j++){
				sideAnchor.x=Game.rand(levelWidth);
				sideAnchor.y=Game.rand(levelHeight+uiTiles.frameHeight(7));
				boolean flip=Game.rand(2)==1;
				if(tryPlace(uiTiles,(byte)7,sideAnchor,flip)!=null)break;
			}
		if(walls){
			boolean flip=Game.rand(2)==1;
			int pw=uiTiles.frameWidth(9);
			int ph=uiTiles.frameHeight(9);
			for(byte k=0;k<5;k++){
				sideAnchor.x=Game.rand(levelWidth-pw);
				// Puts one frame-9 object with its y near the bottom edge, and returns after the
				// first success within five tries.
				sideAnchor.y=levelHeight-(ph>>1)-Game.rand(ph);
				if(tryPlace(uiTiles,(byte)9,sideAnchor,flip)!=null)return;
			}
		}
	}

	/**
	 * Returns false when aKey is greater than bKey. Otherwise it tests a's local bounds against
	 * b's whole box if b has no parts, its single part if it has one, or else its parts from index
	 * 1 on.
	 */
	private static boolean overlaps(LevelObject a,int aKey,LevelObject b,int bKey){
		if(aKey>bKey)return false;
		int[] aBox=a.getLocalBounds();
		aBox[0]+=a.position.x;aBox[1]+=a.position.y;
		aBox[2]+=a.position.x;aBox[3]+=a.position.y;
		int[] bBox;
		byte count=b.partCount();
		if(count==0){
			Widget w=b;
			bBox=new int[]{w.position.x,w.position.y,
					w.position.x+w.width,w.position.y+w.height};
			return Game.overlapsArrays(aBox,bBox);
		}
		if(count==1){
			bBox=b.partBounds((byte)0);
			bBox[0]+=b.position.x;bBox[1]+=b.position.y;
			bBox[2]+=b.position.x;bBox[3]+=b.position.y;
			return Game.overlapsArrays(aBox,bBox);
		}
		for(byte part=1;part<count;part++){
			bBox=b.partBounds(part);
			bBox[0]+=b.position.x;bBox[1]+=b.position.y;
			bBox[2]+=b.position.x;bBox[3]+=b.position.y;
			if(Game.overlapsArrays(aBox,bBox))return true;
		}
		return false;
	}

	private int getPlacementBudget(){
		// Difficulty 2 gives 100 placements, 3 gives 175, and any other value 225.
		return (difficulty==2)?100:(difficulty==3)?175:225;
	}

	/**
	 * Re-centres the cursor on the view and syncs the fixed-point position, so the next animate
	 * call does not jump back.
	 */
	public final void refresh(){
		Point view=offset;
		posX=view.x+(width>>1);posY=view.y+(height>>1);
		scrollPos.x=(view.x+(width>>1))<<16;
		scrollPos.y=(view.y+(height>>1))<<16;
	}

	public final void resetCursor(){
		// Puts the find-animation anchor at offset plus (120,160) and plays hudCursor track 1 from
		// its first frame.
		dropX=offset.x+120;dropY=offset.y+160;
		Game.hudCursor.setTrack(1,1);
		Game.hudCursor.setFrameIndex(0);
	}
}
