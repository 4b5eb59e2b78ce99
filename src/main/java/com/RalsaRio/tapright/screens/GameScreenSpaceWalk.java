/*
 * Runs one round of a tap-the-matching-colour game. Rows of box tiles are batched into a single
 * mesh and scroll toward a fixed bottom row of coloured buttons. Tapping the button whose colour
 * matches the next row's coloured tile clears that row. The constructor reads cat and sub from the
 * game to set row count, speed, gravity, time goals and column count, and show regenerates the
 * precomputed row colours and button bodies for a fresh round. Each render checks the active
 * mode's end rule, repositions and recolours every tile from score and elapsed time, uploads the
 * shared vertex array and draws the score text. touchDown picks a button with a camera ray and
 * advances score, and gameOver stores the mode's result and switches to the result screen.
 */
package com.RalsaRio.tapright.screens;

import com.RalsaRio.tapright.TapRight;
import com.RalsaRio.tapright.utils.Cube;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.DepthTestAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.BodyDef.BodyType;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.QueryCallback;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * Serves as both the screen and its own input processor; show registers it with Gdx.input, so taps
 * reach touchDown only after show has run.
 */
public class GameScreenSpaceWalk implements Screen,InputProcessor{
	private Music currentItem;
	private int currentPlayingIndex;
	private ArrayList<String> selectedList;
	public boolean loading;
	public PerspectiveCamera cam;
	public Model catModel;
	private Color[] colors;
	private Array<Cube> mBatchedCubes;
	private boolean started=false;
	private long start_time=0;
	/**
	 * Number of cleared rows that ends a cat 0 round; render calls gameOver once score equals it,
	 * 25 or 50 depending on sub.
	 */
	private int NUM_SIZE=25;
	private int score=0;
	/**
	 * Starting z speed in units per second. The position formula subtracts velocityY times elapsed
	 * seconds, so a negative value moves rows toward larger z.
	 */
	private float velocityY=0;
	private int goaltime=0;
	private int cyclegoal=0;
	/**
	 * Change of velocityY per second; the position formula subtracts 0.5*g*t², so a negative g
	 * makes rows move faster over time.
	 */
	private float g=0;
	final int WIDTH=4, HEIGHT=5;
	float BLOCK_HEIGHT=1;
	private boolean two_colors=false;
	private boolean pro=false;
	private boolean double_clicked=false;
	private boolean game_over=false;
	private boolean game_failed=false;
	int numCubes=25;
	/**
	 * length/2 = 2.5 is the unscaled z of the button row and the start height of row 0.
	 */
	private int height=5, width=4, length=5;
	protected Array<GameObject> instances = new Array<GameObject>();
	public Environment environment;
	private TapRight game=null;
	private int cat,sub;
	private OrthographicCamera camera;
	private PerspectiveCamera camera3D;
	private int DISPLAYED_ROWS;
	private float BLOCK_WIDTH;
	private SpriteBatch spriteBatch;
	/**
	 * Laid out row by row: index = (row - score) * NUM_COLUMNS + column. The first NUM_COLUMNS
	 * entries are the button row, and the next NUM_COLUMNS are the row to clear next.
	 */
	private Cube[] tiles;
	private Model model;
	private ModelBatch modelBatch;
	private ShapeRenderer renderer;
	private BitmapFont font64;
	private Sound clickSound;
	private ModelInstance mCat;
	public AssetManager assets;

	/**
	 * On completion, disposes the finished track and loads the next name from selectedList,
	 * wrapping back to entry 0 once currentPlayingIndex reaches the list size, then re-registers
	 * itself on the new track.
	 */
	Music.OnCompletionListener listener = new Music.OnCompletionListener() {
	    public void onCompletion(Music music) {
	        currentItem.dispose();
	        if(currentPlayingIndex < selectedList.size()) {
	            currentItem = Gdx.audio.newMusic(Gdx.files.internal("music/" + selectedList.get(currentPlayingIndex) + ".mp3"));
	                    currentPlayingIndex++;
	        }
	           else {
	               currentPlayingIndex = 0;
	               currentItem = Gdx.audio.newMusic(Gdx.files.internal("music/" + selectedList.get(0) + ".mp3"));
	           }

	           currentItem.setOnCompletionListener(listener);
	       }
	};
	private ModelInstance mAlienCat;

	public GameScreenSpaceWalk(TapRight game) {
		this.game=game;
		String musicSelection=game.getGameMusicList();
		// The game's music setting is a comma-separated list of file names under music/, without
		// the .mp3 suffix.
		selectedList = new ArrayList<String> (Arrays.asList(musicSelection.split(",")));
		initColors();
		font64=game.getAssetProvider().getfont64();
		if(game.getSoundMode().equals("1")){
			clickSound=game.getAssetProvider().getclickSound();
		}
		this.environment = new Environment();
		this.environment.set(new ColorAttribute(ColorAttribute.AmbientLight, 0.4f, 0.4f, 0.4f, 1f));
		this.environment.add(new DirectionalLight().set(0.8f, 0.8f, 0.8f, -1f, -0.8f, -0.2f));
		// Looks down at the origin from above and in front; this camera draws the tiles and casts
		// the pick rays in getObject.
		camera3D = new PerspectiveCamera(67, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		camera3D.position.set(0f, 6f, 5f);
		camera3D.lookAt(0,0,0);
		camera3D.near = 1;
		camera3D.far = 300;
		camera3D.update();
		modelBatch = new ModelBatch();
		camera = new OrthographicCamera(4, 5);
		camera.position.set(0, 2, 0);
		cat=game.getCat();
		sub=game.getSub();
		DISPLAYED_ROWS=6;
		if(cat==0){
			switch(sub){
			case 0: 
				NUM_SIZE=25;
				break;
			case 1: 
				NUM_SIZE=50;
				break;
			case 2: 
				NUM_SIZE=50;
				pro=true;
				break;
			}
		}
		if(cat==1){
			switch(sub){
			case 0: 
				g=-1f/60;
				velocityY=-11f/6;
				break;
			case 1: 
				g=-12f/60;
				velocityY=-13f/6;
				break;
			case 2: 
				pro=true;
				g=-12f/60;
				velocityY=-13f/6;
				break;
			}
		}
		if(cat==3){
			switch(sub){
			case 0: 
				g=-2.5f/60;
				velocityY=-2f;
				break;
			case 1: 
				g=-3f/60;
				velocityY=-2f;
				break;
			case 2: 
				g=-3.5f/60;
				velocityY=-2f;
				break;
			}
		}
		if(cat==2){
			switch(sub){
			case 0: 
				goaltime=15;
				break;
			case 1: 
				goaltime=30;
				break;
			case 2: 
				goaltime=45;
				break;
			}
		}
		// In cat 4 the player must clear cyclegoal rows per goaltime seconds, counted
		// cumulatively: with sub 0, 15 rows by 8 s, 30 by 16 s, and so on.
		if(cat==4){
			switch(sub){
			case 0: 
				goaltime=8;
				cyclegoal=15;
				break;
			case 1: 
				goaltime=10;
				cyclegoal=18;
				break;
			case 2: 
				goaltime=12;
				cyclegoal=20;
				break;
			}
		}
		if(cat==5){
			switch(sub){
			case 0: 
				two_colors=true;
				g=-0.5f/60;
				velocityY=-7f/4;
				break;
			case 1: 
				g=-0.5f/60;
				// Changing NUM_COLUMNS here, before BLOCK_WIDTH and the tiles array are computed,
				// sizes the mesh for 5 or 6 columns.
				NUM_COLUMNS = 5;
				BLOCK_HEIGHT = 0.8f;
				BUTTON_HEIGHT = 0.4f;
				velocityY=-7f/4;
				DISPLAYED_ROWS = 7;
				break;
			case 2: 
				g=-0.5f/60;
				NUM_COLUMNS = 6;
				BLOCK_HEIGHT = 2f/3;
				BUTTON_HEIGHT = 1f/3;
				velocityY=-3f/2;
				DISPLAYED_ROWS = 7;
				break;
			case 3: 
				g=-0.5f/60;
				pro=true;
				velocityY=-2.5f;
				break;
			}

		}
		// Example: 4 columns give 4/4.3 ≈ 0.930 per tile, leaving a small gap across the 4-unit
		// width.
		BLOCK_WIDTH =WIDTH/(NUM_COLUMNS+0.3f);
		renderer = new ShapeRenderer();
		spriteBatch = new SpriteBatch();

				tiles = new Cube[DISPLAYED_ROWS * NUM_COLUMNS];
				ModelBuilder mb = new ModelBuilder();
				mb.begin();
				// All tiles share this one material: front faces are culled, blending is on and
				// depth testing is off.
				MeshPartBuilder mpb = mb.part("cubes", GL20.GL_TRIANGLES, Usage.Position | Usage.ColorUnpacked | Usage.Normal, new Material(IntAttribute.createCullFace(GL20.GL_FRONT), new BlendingAttribute(1f), new DepthTestAttribute(false), ColorAttribute.createDiffuse(Color.WHITE)));

				// Every tile is a box in one mesh part, so the whole board draws in a single
				// render call.
				for (int i = 0; i < DISPLAYED_ROWS * NUM_COLUMNS; ++i) {
					mpb.box(BLOCK_WIDTH, 0.5f, BLOCK_HEIGHT);
				}
				model = mb.end();
				numCubes  = DISPLAYED_ROWS * NUM_COLUMNS;
				mBatchedCubesModelInstance = new ModelInstance(model);
				mBatchedCubesMesh = model.meshes.get(0);
				VertexAttributes vertexAttributes = mBatchedCubesMesh.getVertexAttributes();
				int vertexFloatSize = vertexAttributes.vertexSize / 4;
				// vertexSize is in bytes, so /4 gives floats per vertex; each box contributes 24
				// vertices, four for each of its six faces.
				mBatchedCubesVertices = new float[numCubes * 24 * vertexFloatSize];
				mBatchedCubesMesh.getVertices(mBatchedCubesVertices);

				for (int i = 0; i < DISPLAYED_ROWS * NUM_COLUMNS; ++i) {
					// Each Cube receives its index and the shared vertex array, and later writes
					// its own vertices into that array.
					tiles[i] = new Cube(0, 0, 0, BLOCK_WIDTH,0.5f, BLOCK_HEIGHT, i, vertexAttributes, mBatchedCubesVertices);
					tiles[i].setColor(Color.WHITE);
				}

		change_times = new ArrayList<Float>();
		velocity_histories=new ArrayList<Float>();
		// Sized to MAX_ROWS and filled by initiatePickedColors in show; the display reads entries
		// up to score + DISPLAYED_ROWS - 1.
		pickedIndex1=new int[MAX_ROWS];
		pickedType1=new int[MAX_ROWS];
		pickedIndex2=new int[MAX_ROWS];
		pickedType2=new int[MAX_ROWS];
	}

	private void initColors() {
		// The six colours are shuffled per screen instance; buttons use colors[0..NUM_COLUMNS-1],
		// and row colours index the same range, so every row colour has a matching button.
		colors=new Color[6];
		colors[0]=game.colorFromHexString("ff4dcbf7");
		colors[1]=game.colorFromHexString("ff9fe123");
		colors[2]=game.colorFromHexString("fff6a30c");
		colors[3]=game.colorFromHexString("ffb12ad1");
		colors[4]=game.colorFromHexString("fff62459");
		colors[5]=game.colorFromHexString("ff615d5a");
		ShuffleArray(colors);
	}
	/**
	 * Field initializers run before the constructor body, so this is 4 when the constructor
	 * starts, and cat 5 may raise it.
	 */
	private int NUM_COLUMNS = 4;

	private int MAX_ROWS = 5000;

	/**
	 * Per precomputed row: the column and colour index of its main coloured tile, plus a second
	 * column and colour used only in two-colour rows.
	 */
	private int[] pickedIndex1 ;
	private int[] pickedType1;
	private int[] pickedIndex2;
	private int[] pickedType2;



	private ModelInstance mBatchedCubesModelInstance;

	private Mesh mBatchedCubesMesh;

	private float[] mBatchedCubesVertices;


	/**
	 * Precomputes every row's coloured columns and colours, keeping each row's column different
	 * from the previous row's and avoiding long colour runs.
	 */
	private void initiatePickedColors(){

		for(int i=0;i<MAX_ROWS;i++){
			// Both generators for row i share one seed, whole seconds since the epoch plus i*1000,
			// so rounds started within the same second get identical rows.
			Random rand=new Random(((TimeUtils.millis()/1000)+i*1000));
			int picked_number=rand.nextInt(NUM_COLUMNS);
			int picked_number1= rand.nextInt(NUM_COLUMNS);

			Random rand1=new Random(((TimeUtils.millis()/1000)+i*1000));
			int type=rand1.nextInt(NUM_COLUMNS*5000);
			type=type%NUM_COLUMNS;
			int type1= rand1.nextInt(NUM_COLUMNS);

			if(i>0){
				// In pro mode a colour never repeats on the next row: it steps down by one, or
				// from 0 up to 1.
				if(pro){
					if(type==pickedType1[i-1]){
						if(type>0){
							type=type-1;
						}else{
							type=type+1;
						}
					}
				}
				// With 4 columns, a previous column of 2 turns a new 2 into 1, and a previous
				// column of 0 turns a new 0 into 1.
				if(picked_number==pickedIndex1[i-1]){
					if(picked_number>0){
						picked_number=picked_number-1;
					}else{
						picked_number=picked_number+1;
					}
				}
			}
			if(i>1){
				// Breaks a third identical colour in a row. With 4 columns, type 3 becomes 1 and
				// type 1 becomes 2.
				if(type==pickedType1[i-1]&&type==pickedType1[i-2]){
					if(type==NUM_COLUMNS-1){
						type=type-2;
					}else{
						type=type+1;
					}
				}
				if(picked_number==pickedIndex1[i-1]){
					if(picked_number>0){
						picked_number=picked_number-1;
					}else{
						picked_number=picked_number+1;
					}
				}
			}
			// after the moves above, so the two columns differ as they end up
			if(picked_number1==picked_number){
				if(picked_number!=0){
					picked_number1=picked_number-1;
				}else{
					picked_number1=picked_number+1;
				}
			}
			pickedIndex1[i]=picked_number;
			pickedType1[i]=type;
			pickedIndex2[i]=picked_number1;
			// Makes the second colour differ from the first; with 4 columns, 3 becomes 1 and any
			// other value goes up by one.
			if(type1==type){
				if(type1==NUM_COLUMNS-1){
					type1=type1-2;
				}else{
					type1=type1+1;
				}
			}
			pickedType2[i]=type1;
		}
	}


	@Override
	public boolean keyDown(int keycode) {
		return false;
	}
	@Override
	public boolean keyUp(int keycode) {
		return false;
	}
	@Override
	public boolean keyTyped(char character) {
		return false;
	}
	@Override
	public boolean touchDown(int x, int y,int pointer, int button) {
		// Only the button row can be hit; -1 means the tap missed every button.
		int selecting=getObject(x,y);	
		System.out.println("Button selected "+selecting);

		if(selecting>=0){
			if(game.getSoundMode().equals("1")){
				clickSound.stop();
				id=clickSound.play();
				clickSound.setVolume(id, 0.5f);
			}
			Cube buttonselected=tiles[selecting];
			if(buttonselected!=null){
				boolean tap_right=false;
				boolean clicked_right_color=false;
				// Counted before any tile is whitened, so 1 means this tap completes the row and 2
				// means a two-colour row still needs another tap.
				int numecolors=getColorsInRow();
				Color color=buttonselected.getColor();
				// Scans the next row to clear, indexes NUM_COLUMNS..2*NUM_COLUMNS-1, and whitens
				// the first tile matching the button colour.
				for(int k=0;k<NUM_COLUMNS;k++){
					Cube bd=tiles[NUM_COLUMNS+k];
					Color color_type_box=bd.getColor();
					if(color_type_box.equals(color)){
						clicked_right_color=true;
						bd.setColor(Color.WHITE);
						if(numecolors==1){
							tap_right=true;
							double_clicked=false;
						}else{
							double_clicked=true;
						}
						break;
					}
				}
				// The first correct tap starts the clock and the music; before that, wrong taps
				// are ignored.
				if(tap_right){
					if(!started){
						started=true;
						start_time=TimeUtils.millis();
						startWorld();
					}
					// Raising score shifts the window that fillDrawableBlocks draws by one row,
					// which removes the cleared row.
					score++;
					rows_added++;
					return false;
				}else if(started&&!clicked_right_color){
					if(cat==0){
						game_failed=true;
					}
					gameOver();
				}
			}
		}
		return false;
	}


	private void startWorld() {
		if(game.getSoundMode().equals("2")){
			currentItem = Gdx.audio.newMusic(Gdx.files.internal("music/" + game.getMusic() + ".mp3"));
			currentItem.setLooping(true);
			currentItem.play();	
		}
	}
	/**
	 * Counts non-white tiles in the row just above the buttons.
	 */
	private int getColorsInRow(){
		int colors=0;
		for(int k=NUM_COLUMNS;k<NUM_COLUMNS*2;k++){
			Cube bd=tiles[k];
			Color color=bd.getColor();
			if(!color.equals(Color.WHITE)){
				colors++;
			}
		}
		return colors;
	}
	private void gameOver() {
		game_over=true;
		int scorePerSecond=0;
		int  current_score=0;
		switch(cat){
		case 0: 
			if(game_failed){			 
				game.setGameFailed(true);
			}else{
				// The cat 0 result is elapsed milliseconds, so a lower value is a faster clear.
				current_score=(int) (TimeUtils.millis()-start_time);
				game.setGameFailed(false);
				game.saveScore(current_score);
				game.setCurrentScore(current_score);
			}
			break;
		case 1:
			game.saveScore(score);
			game.setCurrentScore(score);
			break;
		case 2: 
			game.saveScore(score);
			game.setCurrentScore(score);
			break;
		case 3:
			int pasttime=(int) (TimeUtils.millis()-start_time);
			// Current speed is the time derivative of the z formula, divided into rows per second
			// and scaled by 1000. Example, cat 3 sub 0 after 30 s: -(-2 - 2.5/60*30) = 3.25 gives
			// 3250.
			float current_speed_fload = -(velocityY + g * pasttime / 1000.0f);
			float score_per_second_fload=current_speed_fload/BLOCK_HEIGHT;
			scorePerSecond=(int) (score_per_second_fload*1000);
			game.saveScore(scorePerSecond);
			game.setCurrentScore(scorePerSecond);
			break;
		case 4:
			game.saveScore(score);
			game.setCurrentScore(score);
			break;
		case 5:
			game.saveScore(score);
			game.setCurrentScore(score);
			break;
		}
		
		boxes.clear();
		started=false;
		if(game.getSoundMode().equals("2")){
			currentItem.stop();
		}
		game.gotoResultScreen();
	}

	private void stopWorld() {
		// Zeroes the velocity of every body in boxes.
		for(int i=0;i<boxes.size();i++){
			boxes.get(i).setLinearVelocity(0, 0);
		}
	}
	private void setVelocity() {
		for(int i=0;i<boxes.size();i++){
			boxes.get(i).setLinearVelocity(0, velocityY);
		}
	}

	private long id;
	@Override
	public boolean touchUp(int x, int y, int pointer, int button) {
		return false;
	}
	@Override
	public boolean touchDragged(int x, int y, int pointer) {
		return false;
	}
	@Override
	public boolean mouseMoved(int x, int y) {
		return false;
	}
	@Override
	public boolean scrolled(float amountX, float amountY) {
		return false;
	}

	// libGDX 1.12 asks for this too; a cancelled touch does nothing here.
	@Override
	public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public void render(float delta) {
		GL20 gl = Gdx.gl;
		gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
		gl.glClearColor(1,1,1,1);
		// Ends the round once the next row's z passes 0.75*length-1, which is 2.75 with length 5.
		if(tiles[NUM_COLUMNS].getPosition().z> 0.75f*length-1){
			gameOver();
		}
		if(cat==0&&score==NUM_SIZE){
			game_failed=false;
			gameOver();
		}
		if(cat==2&&started){
			int playtime=(int)((TimeUtils.millis()-start_time)/1000);
			if(playtime>=goaltime){
				gameOver();
			}
		}
		// Example with goaltime 8 and cyclegoal 15: at 16 s, cycles is 2, so fewer than 30 cleared
		// rows ends the round.
		if(cat==4&&started){
			int playtime=(int)((TimeUtils.millis()-start_time)/1000);
			if(playtime>=goaltime){
				int cycles=playtime/goaltime;
				if(score<cyclegoal*cycles){
					gameOver();
				}
			}

		}
		// Positions and colours are set first, then each cube writes its vertices into the shared
		// array, which is uploaded to the mesh before drawing.
		fillDrawableBlocks();
		for (int i = 0; i < tiles.length; ++i) {
				Cube cube = tiles[i];
				cube.update(mBatchedCubesVertices);
		}

		gl.glEnable(GL20.GL_DEPTH_TEST);
		gl.glEnable(GL20.GL_CULL_FACE);
		mBatchedCubesMesh.setVertices(mBatchedCubesVertices);
		modelBatch.begin(camera3D);
		modelBatch.render(mBatchedCubesModelInstance, environment);
		modelBatch.end();

		// Depth test and culling are off again before the 2D score text is drawn.
		gl.glDisable(GL20.GL_CULL_FACE);
		gl.glDisable(GL20.GL_DEPTH_TEST);
		drawScore();


	}
	
	@Override
	public void resize(int width, int height) {

	}
	@Override
	public void show() {
		// Resets all per-round state so the screen can be shown again after a result screen.
		game_over=false;
		started=false;
		start_time = 0;
		score = 0;
		rows_added = 0;
		last_random = 0;
		double_clicked = false;
		// the last play's world goes with it
		if(world!=null){
			world.dispose();
		}
		// Zero gravity: the bodies here are only hit targets, not moved by the world.
		world = new World(new Vector2(0, 0), true);
		boxes.clear();
		buttons.clear();
		change_times.clear();
		velocity_histories.clear();
		// fillDrawableBlocks changes velocityY during cat 5 sub 3 play, so every round restarts
		// from the same speed.
		if(cat==5&&sub==3){
			velocityY=-7f/3;
		}
		createButtons();
		// Must run after the reset, because row colours depend on NUM_COLUMNS, pro and the current
		// second.
		initiatePickedColors();

		Gdx.graphics.setContinuousRendering(true);
		Gdx.input.setInputProcessor(this);
		game.showAds(false);
	
	}
	private void destroyWorld() {
		// Removes every box and button body from the world before hide clears both lists.
		for(int i=0;i<boxes.size();i++){
			world.destroyBody(boxes.get(i));
		}
		for(int i=0;i<buttons.size();i++){
			world.destroyBody(buttons.get(i));
		}
	}
	@Override
	public void hide() {
		// called when current screen changes from this to a different screen
		stopWorld();
		destroyWorld();
		boxes.clear();
		buttons.clear();
		// no track plays before the first correct tap
		if(game.getSoundMode().equals("2")&&currentItem!=null){
			currentItem.dispose();
		}
	}
	@Override
	public void pause() {
		// called when the app is minimized or another app comes to foreground
	}
	@Override
	public void resume() {

	}
	@Override
	public void dispose() {
		// never called automatically
	}


	private ArrayList<Body> boxes=new ArrayList<Body>();
	private ArrayList<Body> buttons =new ArrayList<Body>();
	Matrix4 transform = new Matrix4();
	// a temporary vector
	Vector3 testPoint = new Vector3();
	// the hit body, if any
	Body hitBody;

	private World world;
	/**
	 * Returning false stops the world query at the first non-kinematic fixture that contains
	 * testPoint.
	 */
	QueryCallback callback = new QueryCallback() {

		@Override
		public boolean reportFixture(Fixture fixture) {
			// kinematic bodies are ignored
			if(fixture.getBody().getType()==BodyType.KinematicBody)return true;

			// if the hit point is inside the fixture of the body
			// we report it
			if (fixture.testPoint(testPoint.x, testPoint.y)) {
				hitBody = fixture.getBody();
				return false;
			} else return true;
		}
	};


	/**
	 * Builds one static Box2D body per column at the button row, tagged with its column index.
	 */
	private void createButtons() {
		PolygonShape boxPoly = new PolygonShape();
		boxPoly.setAsBox(BLOCK_WIDTH/2, BUTTON_HEIGHT/2);
		for(int j=0;j<NUM_COLUMNS;j++){
			BodyDef boxBodyDef = new BodyDef();
			boxBodyDef.type = BodyType.StaticBody;
			// Example with 4 columns: BLOCK_WIDTH ≈ 0.930, so the centres fall at about -1.535,
			// -0.605, 0.325 and 1.256.
			boxBodyDef.position.x = -(WIDTH-BLOCK_WIDTH)/2+j*BLOCK_WIDTH;
			boxBodyDef.position.y = BUTTON_HEIGHT/2;
			Body boxBody = world.createBody(boxBodyDef);
			FixtureDef fixtureDef = new FixtureDef();
			fixtureDef.shape = boxPoly;
			fixtureDef.filter.groupIndex=0;
			boxBody.createFixture(boxPoly, 1);
			boxBody.setUserData(j);
			buttons.add(boxBody);
		}
		// Box2D copies the shape into each fixture, so the shape can be disposed once all fixtures
		// exist.
		boxPoly.dispose();
	}
	/**
	 * True when either body in the contact is one of the button bodies.
	 */
	public boolean isBottomTouched(Contact contact) {
		final Body bd1 = contact.getFixtureA().getBody();
		final Body bd2 = contact.getFixtureB().getBody();
		for(int i=0;i<buttons.size();i++){
			if(bd1 == buttons.get(i)||bd2 == buttons.get(i)){
				return true;
			}
		}
		return false;
	}


	private void drawScore() {
		// Text is laid out in fixed 480×800 coordinates, whatever the window size.
		viewMatrix.setToOrtho2D(0, 0, 480, 800);
		spriteBatch.setProjectionMatrix(viewMatrix);
		int  current_score=0;
		String str_current_score="";
		float time_remain=goaltime;
		switch(cat){
		case 1: 
			current_score=score; 
			str_current_score = String.valueOf(current_score); 
			break;
		case 2: 
			int pasttime=(int) (TimeUtils.millis()-start_time);
			if(started){
				time_remain=goaltime- (float)pasttime/1000;
			}
			str_current_score =String.format("%.03f", time_remain)+"\"";
			break;
		case 3:
			pasttime=(int)(TimeUtils.millis()-start_time);
			if(!started){
				pasttime=0;
			}
			float current_speed_fload = -(velocityY + g * pasttime / 1000.0f);
			// The on-screen rate divides by 12, while gameOver divides by BLOCK_HEIGHT and scales
			// by 1000; at 3.25 units/s this shows 0.271/s.
			float score_per_second_fload=current_speed_fload/12;
			str_current_score =String.format("%.03f", score_per_second_fload)+"/s";
			break;
		case 4: 
			pasttime=(int) (TimeUtils.millis()-start_time);
			// Shows the time left in the current cycle. Example with goaltime 8: at 19.5 s play is
			// 3.5 s into the cycle, so 4.500 is shown.
			if(cat==4){
				pasttime=pasttime%(goaltime*1000);
			}
			if(started){
				time_remain=goaltime- (float)pasttime/1000;
			}
			str_current_score =String.format("%.03f", time_remain)+"\"";
			break;
		case 5: 
			current_score=score; 
			str_current_score = String.valueOf(current_score); 
			break;
		default:
			if(started){
				current_score=(int) (TimeUtils.millis()-start_time);
			}
			float current_score_fload = current_score/1000.0f;
			str_current_score =String.format("%.03f", current_score_fload)+"\""; 
			break;
		}
		
		
		spriteBatch.begin();
		spriteBatch.enableBlending();
		// Centres the text horizontally by measuring its width in font64 before drawing at y 720.
		float startX = (480f-new GlyphLayout(font64, str_current_score).width)/2;
		font64.setColor(Color.BLACK);
		font64.draw(spriteBatch, str_current_score, startX,720);
		spriteBatch.end();
	}

	/**
	 * Places and colours the DISPLAYED_ROWS rows starting at row score, overwriting the first row
	 * with the fixed button row.
	 */
	private void fillDrawableBlocks() {

		mBatchedCubesMesh = model.meshes.get(0);
		VertexAttributes vertexAttributes = mBatchedCubesMesh.getVertexAttributes();
		int vertexFloatSize = vertexAttributes.vertexSize / 4;
		// Re-reads the mesh's current vertices into a new array each frame; the Cubes keep their
		// own reference to the array built in the constructor.
		mBatchedCubesVertices = new float[numCubes * 24 * vertexFloatSize];
		/* Copy the mesh's current vertex data into the array */
		mBatchedCubesMesh.getVertices(mBatchedCubesVertices);
		int index = 0;
		// In mode 5 sub 3, every 13th row scored (rows_added a multiple of 13) logs the current
		// time and speed, then picks a speed of -(30 - r)/12 with r in 0..7. That is between -2.5
		// and about -1.92 units/s. The log lets the position formula add up the distance run at
		// each earlier speed.
		if(cat==5&&sub==3&&rows_added%13==0&&last_random!=score){
			Random randv = new Random();
			int pasttime=(int) (TimeUtils.millis()-start_time);
			float delta = pasttime / 1000.0f;
			change_times.add(delta);
			velocity_histories.add(velocityY);
			velocityY=30-randv.nextInt(8);
			velocityY=-velocityY/12;
			last_random=score;
		}
		// The window covers rows score..score+DISPLAYED_ROWS-1, so it needs score + DISPLAYED_ROWS
		// <= MAX_ROWS.
		for(int i=score;i<score+DISPLAYED_ROWS;i++){
			Color color;
			Random rand = new Random();
			int picked_number=rand.nextInt(NUM_COLUMNS);
			if(two_colors){
				int picked_number1= rand.nextInt(NUM_COLUMNS);
				if(i%7==0&&i!=0){
					if(picked_number1==picked_number){
						if(picked_number!=0){
							picked_number1=picked_number-1;
						}else{
							picked_number1=picked_number+1;
						}
					}
				}
			}
			
			for(int j=0;j<NUM_COLUMNS;j++){
				float z=0;
				float space = (float)WIDTH / NUM_COLUMNS;
				// Example with 4 columns: space is 1, so x is -1.5, -0.5, 0.5 and 1.5.
				float x = -(WIDTH - space) / 2 + j * space;
				// In cat 0, 2 and 4 rows sit at fixed z steps below the buttons; in the other
				// modes they move with time.
				if (cat == 0 || cat == 2 || cat == 4) {
					z=length/2f-(i-score)*BLOCK_HEIGHT;
				}else{
					float start_height=length/2f;
					if(cat==3){
						start_height=length/2f;
					}
					if(started){
						int pasttime=(int) (TimeUtils.millis()-start_time);
						float delta = pasttime / 1000.0f;
						float distance_coverd=0;
						float last_change_time=0;
						if(cat==5&&sub==3){
							// distance covered with each earlier speed up to its change time
							for(int k=0;k<change_times.size();k++){
								float velocity_history=velocity_histories.get(k);
								// Example: a change logged at 5 s with speed -7/3 adds -11.67, and
								// the current speed then only covers the time after 5 s.
								distance_coverd=distance_coverd+((change_times.get(k)-last_change_time)*velocity_history);
								last_change_time=change_times.get(k);
							}
						}
						// Example, cat 1 sub 0 at 2 s: 2.5 - i + 11/6*2 + (1/120)*4 ≈ 6.2 - i.
						z=start_height-i*BLOCK_HEIGHT-distance_coverd-velocityY*(delta-last_change_time)-0.5f * g*delta*delta;
					}else{
						z=start_height-i*BLOCK_HEIGHT;
					}
				}
				// In two-colour mode, every seventh row after row 0 has two coloured tiles, both
				// needing a tap.
				if(two_colors){
					if(i%7==0&&i!=0){
						// After the first of two taps, that row keeps its current colours so the
						// whitened tile stays white.
						if(i==score+1&&double_clicked){
							color=tiles[index].getColor();
						}else{
							if(j==pickedIndex1[i]){
								color=colors[pickedType1[i]];
							}else if(j==pickedIndex2[i]){
								color=colors[pickedType2[i]];
							}else{
								color=Color.WHITE;
							}
						}
					}else{
						if(j==pickedIndex1[i]){
							color=colors[pickedType1[i]];
						}else{
							color=Color.WHITE;
						}
					}
				}else{
					if(j==pickedIndex1[i]){
						color=colors[pickedType1[i]];
					}else{
						color=Color.WHITE;
					}
				}
				// The first row in the window is always drawn at the button height.
				if(index<NUM_COLUMNS){
					z=length/2f;
				}
				// Every z is scaled by 1.5 when applied to the tile.
				tiles[index].translateTo(x, 0, 1.5f*z);
				if(index<NUM_COLUMNS){
					// Button colours depend only on the column, not on the row data.
					tiles[index].setColor(colors[index]);
				}else{
					tiles[index].setColor(color);
					if(index<(NUM_COLUMNS*2)&&!color.equals(Color.WHITE)){
						if(mCat!=null){
							mCat.transform.setToTranslation(tiles[index].getPosition().add(0, 0.1f, 0));
						}
					}
				}
				index++;
			}
		}


	}
	/**
	 * Swaps each entry from index length-2 down to 1 with a random entry at or below it.
	 */
	private void ShuffleArray(Color[] array)
	{
		Random random=new Random();
		for (int i = array.length - 2; i > 0; i--)
		{
			int index = random.nextInt(i + 1);
			Color temp = array[index];
			array[index] = array[i];
			array[i] = temp;
		}
	}
	private final Matrix4 viewMatrix = new Matrix4();


	private ArrayList<Float> change_times;
	private ArrayList<Float> velocity_histories;
	private int rows_added;
	private float BUTTON_HEIGHT=6;
	private Vector3 position = new Vector3();
	private int last_random=0;
	/**
	 * Model instance that caches its bounding box centre, size and a bounding sphere radius.
	 */
	public static class GameObject extends ModelInstance {
		private final static BoundingBox bounds = new BoundingBox();
		public Vector3 center = new Vector3();
		public Vector3 dimensions = new Vector3();
		public final float radius;
		public GameObject (Model model, String rootNode, boolean mergeTransform) {
			super(model, rootNode, mergeTransform);
			calculateBoundingBox(bounds);
			center = bounds.getCenter(new Vector3());
			dimensions = bounds.getDimensions(new Vector3());
			// The radius is half the box diagonal; dimensions (2,2,1) give a diagonal of 3 and a
			// radius of 1.5.
			radius = dimensions.len() / 2f;
		}
	}

	/**
	 * Casts a ray from the screen point and returns the index of the closest button tile near it,
	 * or -1.
	 */
	public int getObject (int screenX, int screenY) {
		Ray ray=camera3D.getPickRay(screenX, screenY);
		int result = -1;
		float distance = -1;
		for (int i = 0; i < NUM_COLUMNS; ++i) {
			final Cube cube = tiles[i];
			position = cube.getPosition();
			// The pick ray's direction is unit length, so len is the distance along the ray to the
			// point nearest the tile centre; negative values lie behind the camera.
			float len = ray.direction.dot(position.x-ray.origin.x, position.y-ray.origin.y, position.z-ray.origin.z);
			if (len < 0f)
				continue;
			float dist2 = position.dst2(ray.origin.x+ray.direction.x*len, ray.origin.y+ray.direction.y*len, ray.origin.z+ray.direction.z*len);
			// Accepts tiles whose squared distance from the ray is at most 0.5, a radius of about
			// 0.707, and keeps the nearest one.
			if ((distance < 0f || dist2 <= distance) && (dist2 <= 0.5f ))
			{
				result = i;
				distance = dist2;
			}
		}
		return result;
	}



}
