/*
 * Runs one round of a 3D colour-matching tap game. The constructor turns the mode pair (cat, sub)
 * into speed, size and goal settings and builds one mesh that holds every visible tile, and show()
 * resets the round and plans the colours of up to MAX_ROWS rows. Each render() checks the mode's
 * end condition, places the tiles from the score and the elapsed time, writes them into the shared
 * vertex array and draws them, then prints a score or timer. touchDown() ray-picks a fixed button
 * tile and matches its colour against the next row. gameOver() saves the mode's result and opens
 * the result screen.
 */
package com.RalsaRio.tapright.screens;

import com.RalsaRio.tapright.TapRight;
import com.RalsaRio.tapright.utils.Cube;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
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
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.DepthTestAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute;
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

public class GameScreen3D implements Screen, InputProcessor {
	private Array<Cube> mBatchedCubes;
	private World world;
	private ArrayList<Body> boxes = new ArrayList<Body>();
	private ArrayList<Body> buttons = new ArrayList<Body>();
	Body hitBody;
	Matrix4 transform = new Matrix4();
	Vector3 testPoint = new Vector3();
	
	private boolean started = false;
	private long start_time = 0;
	/**
	 * Rows to clear in cat 0; render() ends the round as soon as score equals this.
	 */
	private int NUM_SIZE = 25;
	
	private final Matrix4 viewMatrix = new Matrix4();
	
	
	private int score = 0;
	/**
	 * Score at the last speed change in cat 5 sub 3, so one score value triggers at most one
	 * change while rows_added sits on a multiple of 13.
	 */
	private int last_random = 0;
	
	// motion parameters
	private float velocityY = 0;//vertical start speed
	
	private int goaltime = 0;// time limite for score/timing goal
	private int cyclegoal = 0;// goal score for each cycle
	
	private float g = 0;// acceleration
	/**
	 * Length of the four colour plan arrays, which are indexed by absolute row number up to
	 * score+DISPLAYED_ROWS-1.
	 */
	private int MAX_ROWS = 5000;
	private int NUM_COLUMNS = 4;
	
	final int WIDTH = 4;
	final int HEIGHT = 5;
	float BLOCK_HEIGHT = 1;
	private float BUTTON_HEIGHT = 6;
	
	private boolean two_colors = false;
	/**
	 * Counts correct row clears; cat 5 sub 3 changes speed whenever this is a multiple of 13.
	 */
	private int rows_added = 0;
	
	private boolean pro = false;
	/**
	 * Set when a tap greys one colour in a row that still has another, so fillDrawableBlocks keeps
	 * that row's current colours instead of repainting them from the plan.
	 */
	private boolean double_clicked = false;
	
	private boolean game_over = false;
	private boolean game_failed = false;
	
	int numCubes=25;
	private int height = HEIGHT;
	private int width = WIDTH;
	/**
	 * Used as the depth of the play field: the button row sits at z = length/2 and the loss line
	 * is derived from it in render().
	 */
	private int length = HEIGHT;
	
	private Vector3 position = new Vector3();
	
	protected Array<GameObject> instances = new Array<GameObject>();

    /**
     * A ModelInstance that stores its bounding box centre, its size and a radius of half the box
     * diagonal, all taken once in the constructor; a box of 1 by 0.2 by 1 gives a radius of about
     * 0.714.
     */
    public static class GameObject extends ModelInstance {
        /**
         * A single scratch box is shared by all instances, so it only holds data during a
         * constructor call.
         */
        private final static BoundingBox bounds = new BoundingBox();

        public Vector3 center = new Vector3();
        public Vector3 dimensions = new Vector3();
        public final float radius;

        public GameObject (Model model, String rootNode, boolean mergeTransform) {
            super(model, rootNode, mergeTransform);
            calculateBoundingBox(bounds);
            center = bounds.getCenter(new Vector3());
            dimensions = bounds.getDimensions(new Vector3());
            radius = dimensions.len() / 2f;
        }
    }

	/**
	 * On each track end, the finished Music is disposed and the next name in selectedList is
	 * loaded; once the index reaches the list size it resets to 0 and loads the first entry, and
	 * the listener is attached again to the new Music.
	 */
	Music.OnCompletionListener listener = new Music.OnCompletionListener() {

		@Override
		public void onCompletion(Music music) {
			currentItem.dispose();
			if(currentPlayingIndex<selectedList.size()){
				currentItem = Gdx.audio.newMusic(Gdx.files.internal("music/" +selectedList.get(currentPlayingIndex)+".mp3"));
				currentPlayingIndex++;
			}
			else{
				currentPlayingIndex=0;
				currentItem = Gdx.audio.newMusic(Gdx.files.internal("music/" +selectedList.get(0)+ ".mp3"));
			}
			
			currentItem.setOnCompletionListener(listener);

		}
	};

	/**
	 * Meant for World.QueryAABB: Box2D reports each fixture in the queried area, and the match is
	 * left in hitBody.
	 */
	QueryCallback callback = new QueryCallback() {

		@Override
		public boolean reportFixture(Fixture fixture) {
			// stop the query at the first non-kinematic body containing the test point
			if(fixture.getBody().getType() != BodyType.KinematicBody && fixture.testPoint(testPoint.x, testPoint.y)){
				hitBody = fixture.getBody();
				return false;
			}
			return true;
		}
	};

	private TapRight game;
	private ArrayList<String> selectedList;
	private BitmapFont font64;
	private Sound clickSound;
	private PerspectiveCamera camera3D;
	private ModelBatch modelBatch;
	private OrthographicCamera camera;
	
	private int cat;
	private int sub;
	
	private int DISPLAYED_ROWS;
	private float BLOCK_WIDTH;
	
	private ShapeRenderer renderer;
	private SpriteBatch spriteBatch;
	/**
	 * Tile k shows row score + k/NUM_COLUMNS at column k%NUM_COLUMNS; the first NUM_COLUMNS tiles
	 * are the fixed button row and the next NUM_COLUMNS are the row to be tapped.
	 */
	private Cube tiles[];	
	private Model model;

	private ModelInstance mBatchedCubesModelInstance;
	private Mesh mBatchedCubesMesh;
	private float[] mBatchedCubesVertices;
	
	/**
	 * Elapsed seconds at each speed change and the speed that held before it, used to add up the
	 * distance already covered.
	 */
	private ArrayList<Float> change_times;
	private ArrayList<Float> velocity_histories;
	
	public GameScreen3D(TapRight game) {
		this.game = game;
		
		String musicSelection=game.getGameMusicList();
		 selectedList = new ArrayList<String>(Arrays.asList(musicSelection.split(",")));
		 
		 initColors();
		font64 = game.getAssetProvider().getfont64();
		if(game.getSoundMode().equals("1"))
			clickSound = game.getAssetProvider().getclickSound();
		
		camera3D = new PerspectiveCamera(67, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		camera3D.position.set(0f, 6f, 5f);
		camera3D.lookAt(0, 0, 0);
		camera3D.near = 1f;
		camera3D.far = 300f;
		camera3D.update();
		
		modelBatch = new ModelBatch();
		
		camera = new OrthographicCamera(WIDTH, HEIGHT);	
		camera.position.set(0, 2, 0);
		
		cat=game.getCat();
		sub=game.getSub();
		
		DISPLAYED_ROWS=6;
		
		// mode-specific parameters
		if(cat==0)
			{
			 //no velocity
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
			case 0:g=-10f/600;
			velocityY = -11f/6;
			break;
			case 1:
				g=-0.2f;
				velocityY = -13f/6;
				break;
			case 2:g=-0.2f;
			velocityY = -13f/6;
			pro=true;
			break;
			}
			}
		if(cat==3){
			 //accelerating rows
			switch(sub){
			case 0:g=-25f/600;
			velocityY = -12f/6;
			break;
			case 1:g=-0.05f;
			velocityY = -12f/6;
			break;
			case 2:g=-35f/600;
			velocityY = -12f/6;
			break;
			}
			}
		if(cat==2){// time limit
			switch(sub){
			case 0:goaltime=15;break;
			case 1:goaltime=30;break;
			case 2:goaltime=45;break;
			}
			}
		if(cat==4){// score goal per time cycle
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
		if(cat==5)
		{
			switch(sub){
			case 0:
				two_colors=true;
				g=-5f/600;
				velocityY = -10.5f/6;
				break;
			case 1:
				g=-5f/600;
				NUM_COLUMNS=5;
				BLOCK_HEIGHT=0.8f;
				BUTTON_HEIGHT=0.4f;
				velocityY = -10.5f/6;
				DISPLAYED_ROWS=7;
				break;
			case 2:
				g=-5f/600;
				NUM_COLUMNS=6;
				BLOCK_HEIGHT=2f/3;
				BUTTON_HEIGHT=1f/3;
				velocityY = -9f/6;
				DISPLAYED_ROWS=7;
				break;
			case 3:
				g=-5f/600;
				pro=true;
				velocityY = -15f/6;
				break;
			}
			}
		
		// With 4 columns this is 4/4.1, about 0.976, so the column centres run from about -1.512
		// to 1.415.
		BLOCK_WIDTH=4f/(NUM_COLUMNS+0.1f);
		
		 
		renderer = new ShapeRenderer();
		spriteBatch = new SpriteBatch();
		
		tiles = new Cube[DISPLAYED_ROWS*NUM_COLUMNS];// visible rows
		
		ModelBuilder mb = new ModelBuilder();
		mb.begin();
		
		// vertex attributes: position, colour and normal
		MeshPartBuilder mpb = mb.part("cubes", GL20.GL_TRIANGLES, 
			      Usage.Position | Usage.ColorUnpacked | Usage.Normal, new Material(
			        IntAttribute.createCullFace(GL20.GL_FRONT),
			        new BlendingAttribute(1f),
			        new DepthTestAttribute(false),
			        ColorAttribute.createDiffuse(Color.WHITE)));
		
		// All boxes go into one part, so the model has a single mesh whose vertices can be
		// rewritten in one array each frame.
		for (int i = 0; i < DISPLAYED_ROWS*NUM_COLUMNS; i++)
			mpb.box(BLOCK_WIDTH, 0.2f, BLOCK_HEIGHT);
		
		model = mb.end();
		
         numCubes=DISPLAYED_ROWS*NUM_COLUMNS;
         
         mBatchedCubesModelInstance = new ModelInstance(model);
        		 
		// Setup model data
		mBatchedCubesMesh = model.meshes.get(0);
		VertexAttributes vertexAttributes = mBatchedCubesMesh.getVertexAttributes();
		int vertexFloatSize = vertexAttributes.vertexSize / 4;
		// Each box has 24 vertices, four per face; position, unpacked colour and normal take 10
		// floats, so 6 rows of 4 columns need 24*24*10 = 5760 floats.
		mBatchedCubesVertices = new float[numCubes * 24 * vertexFloatSize];
		mBatchedCubesMesh.getVertices(mBatchedCubesVertices);
		
		/*
		 * Save several things to the instance object so we don't have to look them up 
		 * when we need to update the meshes' vertices in render()
		 */
		int i;
		for (i=0; i < DISPLAYED_ROWS*NUM_COLUMNS; i++) {
			// Each Cube gets its index and the vertex array, so it can write its own slice of
			// vertices in update().
			tiles[i] = new Cube(0,0.1f, 0, BLOCK_WIDTH, 0.2f, BLOCK_HEIGHT, i, vertexAttributes, mBatchedCubesVertices);
			tiles[i].setColor(Color.WHITE);
		}
		
		change_times=new ArrayList<Float>();
		 velocity_histories=new ArrayList<Float>();
		 
		
		pickedIndex1=new int[MAX_ROWS];
		pickedType1=new int[MAX_ROWS];
		pickedIndex2=new int[MAX_ROWS];
		pickedType2=new int[MAX_ROWS];

	}
	/**
	 * Six colours are shuffled once per screen; button k always shows colors[k], and the row plan
	 * stores indexes into this array.
	 */
	private void initColors(){
		colors = new Color[6];
		colors[0] = game.colorFromHexString("ff4dcbf7");
		colors[1] = game.colorFromHexString("ff9fe123");
		colors[2] = game.colorFromHexString("fff6a30c");
		colors[3] = game.colorFromHexString("ffb12ad1");
		colors[4] = game.colorFromHexString("fff62459");
		colors[5] = game.colorFromHexString("ff615d5a");
		ShuffleArray(colors);
	}
	private Music currentItem;
	private int currentPlayingIndex;
	private Color[] colors;
	
	
	private long id;
	
	private int[] pickedIndex1;
	private int[] pickedType1;
	private int[] pickedIndex2;
	private int[] pickedType2;
	/**
	 * Fills the plan for every row: the column and colour type of the first coloured tile, plus a
	 * second column and type used by the two-colour rows.
	 */
	private void initiatePickedColors(){
		for(int i=0;i<MAX_ROWS;i++){
		// Both generators get the same seed, the current second plus 1000 per row, so the plan
		// depends on the second in which show() ran.
		Random rand = new Random(TimeUtils.millis()/1000+i*1000);
		
		int picked_number = rand.nextInt(NUM_COLUMNS);
		int picked_number1 = rand.nextInt(NUM_COLUMNS);
		Random rand1 = new Random(TimeUtils.millis()/1000+i*1000);
		int type= rand1.nextInt(NUM_COLUMNS*5000);
		type=type%NUM_COLUMNS;
		int type1= rand1.nextInt(NUM_COLUMNS);
		
		// Every mode keeps a row's column off the previous row's column, stepping down one or up
		// from 0; pro mode does the same with the colour type.
		if(i>0){
			if(pro)//under pro mode, no same color on consecutive press
				if(type==pickedType1[i-1]){
					if(type>0)
						type--;
					else
						type++;
				}
					
			if(picked_number==pickedIndex1[i-1]){
				if(picked_number>0)
					picked_number--;
				else
					picked_number++;
			}
		}
		// No three rows in a row get the same type: the third is moved up one, or down two from
		// the last type, so with 4 columns a type of 3 becomes 1.
		if(i>1){
			if(type==pickedType1[i-1] && type==pickedType1[i-2]){
				if(type==NUM_COLUMNS-1)
					type=type-2;
				else
					type++;
			}
			if(picked_number==pickedIndex1[i-1]){
				if(picked_number>0)
					picked_number--;
				else
					picked_number++;
			}
		}
		// The second coloured column is moved one step down, or up from column 0, so it differs
		// from the first as the first ends up.
		if(picked_number1==picked_number)
		{
			if(picked_number!=0)
				picked_number1=picked_number-1;
			else
				picked_number1=picked_number+1;
		}
		pickedIndex1[i]=picked_number;
		pickedType1[i]=type;
		
		pickedIndex2[i]=picked_number1;
		// The second type is moved off the first in the same way, so a two-colour row never asks
		// for one colour twice.
		if(type1==type){
			if(type1==NUM_COLUMNS-1)
				type1=type1-2;
			else
				type1++;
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

	/**
	 * A hit on a button greys the first tile in the next row with that button's colour. If it was
	 * the only coloured tile, the row counts: score and rows_added rise, and the first such hit
	 * starts the clock. A miss after the start ends the round, and in cat 0 it also marks the
	 * round failed; before the start a miss is ignored.
	 */
	@Override
	public boolean touchDown(int x, int y, int pointer, int button) {
		
		int selecting= getObject(x,y);
		System.out.println("Button selected "+selecting);
		if(selecting>=0){
		if(game.getSoundMode().equals("1")){
			
				clickSound.stop();
				id=clickSound.play();
				clickSound.setVolume(id, .5f);
		}
		
		Cube buttonselected=tiles[selecting];
		if(buttonselected!=null){
			boolean tap_right=false;
			boolean clicked_right_color=false;
			// Counted before any greying, so 1 means this tap clears the row.
			int numecolors = getColorsInRow();
		    Color color = buttonselected.getColor();
		    for (int k = 0; k < NUM_COLUMNS; k++) {
		    	Cube bd = tiles[NUM_COLUMNS+k];
		    	Color color_type_box = bd.getColor();
		    	if (color_type_box.equals(color)) {
		    		clicked_right_color=true;
		    		bd.setColor(Color.GRAY);
		    	
		    		if(numecolors==1){
		    			tap_right=true;
		    			double_clicked=false;
		    		}
		    		else{
		    			double_clicked=true;
		    		}
		    		break;
		    	}
		    }
		    if(tap_right){
		    	if(!started){
    				started=true;
    				start_time=TimeUtils.millis();
    				startWorld();
    			}
		    	score++;
		    	rows_added++;
		    }
		    else if(started&&!clicked_right_color){
		    		if(cat==0) game_failed=true;
		    		gameOver();
		    }
		  
		}
		}
		return false;
		
	}

	/**
	 * In sound mode "2", the chosen track starts on the first correct tap and loops.
	 */
	private void startWorld() {
		if(game.getSoundMode().equals("2")){
			currentItem = Gdx.audio.newMusic(Gdx.files.internal("music/" +game.getMusic()+ ".mp3"));
			currentItem.setLooping(true);
			currentItem.play();
		}
	}
	/**
	 * Counts the non-grey tiles in the row to be tapped, tiles NUM_COLUMNS to 2*NUM_COLUMNS-1.
	 */
	private int getColorsInRow() {
		int colors=0;
		for (int k = NUM_COLUMNS; k < NUM_COLUMNS*2; k++) {
	    	Cube bd = tiles[k];
	    	Color color = bd.getColor();
	    	if(!color.equals(Color.GRAY)) colors++;
	    }
		return colors;
	}

	/**
	 * Saves a result for each mode, leaves the failed cat 0 case unsaved, then stops the round and
	 * its music and opens the result screen.
	 */
	private void gameOver() {
		game_over=true;
		switch(cat){//game cat
		case 0:
			if(game_failed){
				game.setGameFailed(true);
			}else{
			// In cat 0 the score is the time taken in milliseconds.
			int score=(int)(TimeUtils.millis()-start_time);
			game.setGameFailed(false);
			game.saveScore(score);
			game.setCurrentScore(score);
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
				// In cat 3 the score is the current speed in rows per second times 1000; sub 0
				// after 30 s gives -(-2 - 1.25) = 3.25 rows/s, saved as 3250.
				int pasttime =(int) (TimeUtils.millis()-start_time);
				float current_speed=- (velocityY+ g*pasttime/1000);
				
				float score_per_second_fload=current_speed/BLOCK_HEIGHT;
				
				int score_per_second =(int) (score_per_second_fload*1000);
				
				game.saveScore(score_per_second);
				game.setCurrentScore(score_per_second);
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

	/**
	 * Sets the velocity of each body in boxes to zero; setVelocity below gives each the same
	 * downward speed.
	 */
	private void stopWorld() {
		for(int i=0;i<boxes.size();i++){
			boxes.get(i).setLinearVelocity(0, 0);
		}
		
	}
	private void setVelocity() {
		for(int i=0;i<boxes.size();i++){
			boxes.get(i).setLinearVelocity(0, velocityY);
		}
		
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		return false;
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {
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
	/**
	 * Per frame: end checks first, then layout, vertex upload, 3D draw and the score text.
	 */
	@Override
	public void render(float delta) {
		GL20 gl = Gdx.gl;
		// glClear uses the colour set before it, so the white set on the next line takes effect
		// from the next frame.
		gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
		gl.glClearColor(1, 1, 1, 1);

		// This reads the position the previous frame gave the row to be tapped; it ends the round
		// once that row's scaled z passes 0.75*5-1 = 2.75.
		if(tiles[NUM_COLUMNS].getPosition().z>0.75f*length-1){
			gameOver();
			
		}
		
		if(cat==0&&score==NUM_SIZE)
			{
			game_failed=false;
			gameOver();
			}
		
		if(cat==2&&started&&(int)((TimeUtils.millis()-start_time)/1000)>=goaltime){
			gameOver();
		}
		// cat 4 checks each full cycle: with 8 s cycles and 15 rows each, at 17 s two cycles are
		// done and a score below 30 ends the round.
		if(cat==4&&started){
			int playtime=(int)((TimeUtils.millis()-start_time)/1000);
			if(playtime>=goaltime){
				int cycles=playtime/goaltime;
				if(score<cyclegoal*cycles){
					gameOver();
				}
			}
		}
		
		// Refreshes the vertex array from the mesh and places every tile; the update loop then
		// writes each tile into that array before it is uploaded.
		fillDrawableBlocks();
		
		for (int i = 0; i < tiles.length; i++) {
			Cube cube = tiles[i];
			cube.update(mBatchedCubesVertices);
		}
		
		gl.glEnable(GL20.GL_DEPTH_TEST);
		gl.glEnable(GL20.GL_CULL_FACE);
		mBatchedCubesMesh.setVertices(mBatchedCubesVertices);
		modelBatch.begin(camera3D);		
		modelBatch.render(mBatchedCubesModelInstance);	
		 modelBatch.end();
		gl.glDisable(GL20.GL_CULL_FACE);
		gl.glDisable(GL20.GL_DEPTH_TEST);
		
		
		drawScore();
		
		}
	@Override
	public void resize(int width, int height) {

	}
	/**
	 * Resets the round, builds a new zero-gravity world with one static body per column, plans the
	 * row colours and takes over input.
	 */
	@Override
	public void show() {
		game_over=false;
		started=false;
		start_time=0;
		score = 0;
		rows_added=0;
		last_random=0;
		double_clicked = false;
		// the last play's world goes with it
		if(world!=null)
			world.dispose();
		world = new World(new Vector2(0, 0), true);
		boxes.clear();
		buttons.clear();
		
		
		 change_times.clear();
		 velocity_histories.clear();
		 
		 // Resets the starting speed each time, since fillDrawableBlocks changes it during play in
		 // this mode.
		 if(cat==5&&sub==3){
			 velocityY = -14f/6;
		 }

		createButtons();
		
		initiatePickedColors();
		
		Gdx.graphics.setContinuousRendering(true);
		Gdx.input.setInputProcessor(this);
		game.showAds(false);
		
	}
	/**
	 * Removes every body in both lists from the world; hide() clears the lists only after this.
	 */
	private void destroyWorld() {
		int i;
		for(i=0;i<boxes.size();i++){
			world.destroyBody(boxes.get(i));
		}
		for(i=0;i<buttons.size();i++){
			world.destroyBody(buttons.get(i));
		}
		
	}

	@Override
	public void hide() {
		stopWorld();
		destroyWorld();
		boxes.clear();
		buttons.clear();
		// no track plays before the first correct tap
		if(game.getSoundMode().equals("2") && currentItem != null){
			currentItem.dispose();
		}
	}

	@Override
	public void pause() {

	}

	@Override
	public void resume() {

	}

	@Override
	public void dispose() {

	}
	/**
	 * Adds one static box per column, at the tile's x, resting on y = 0 with height BUTTON_HEIGHT;
	 * its user data is the column number.
	 */
	private void createButtons() {
		PolygonShape boxPoly = new PolygonShape();
		boxPoly.setAsBox(BLOCK_WIDTH / 2, BUTTON_HEIGHT/ 2);
		for (int j = 0; j < NUM_COLUMNS; j++) {
			BodyDef boxBodyDef = new BodyDef();
			boxBodyDef.type = BodyType.StaticBody;
			boxBodyDef.position.x = -(WIDTH - BLOCK_WIDTH) / 2 + j * BLOCK_WIDTH;
			boxBodyDef.position.y =  BUTTON_HEIGHT/ 2;
			Body boxBody = world.createBody(boxBodyDef);

			FixtureDef fixtureDef = new FixtureDef();
			fixtureDef.shape = boxPoly;
			fixtureDef.filter.groupIndex = 0;

			// Add the shape to the body.
			boxBody.createFixture(boxPoly, 1);
			boxBody.setUserData(j);
			buttons.add(boxBody);
		}
		// Shapes are native objects and have to be disposed explicitly.
		boxPoly.dispose();

	}

	/**
	 * Returns true when either body in the contact is one of the button bodies.
	 */
	public boolean isBottomTouched(Contact contact) {
		// get the two touching bodies
		Body bd1 = contact.getFixtureA().getBody();
		Body bd2 = contact.getFixtureB().getBody();
		for(int i=0;i<buttons.size();i++){
			if(bd1 == buttons.get(i)||bd2 == buttons.get(i)) return true;
		}
		return false;
	}
	/**
	 * Draws centred text near the top of a 480 by 800 view: time left in cat 2 and 4, speed in cat
	 * 3, rows cleared in cat 1 and 5, otherwise the time taken.
	 */
	private void drawScore(){
		viewMatrix.setToOrtho2D(0, 0,480, 800);

        spriteBatch.setProjectionMatrix(viewMatrix);
		int current_score;
		String str_current_score;
		if(cat==2||cat==4){
			//Print remaining time
			float time_remain=goaltime;
			current_score=(int)(TimeUtils.millis()-start_time);
			if(cat==4){
			// In cat 4 the timer restarts every cycle: with 8 s cycles, 9500 ms shows 6.500.
			current_score = current_score%(goaltime*1000);
			}
			if(started){
				time_remain=goaltime-current_score/1000f;
			}
			str_current_score=String.format("%.03f", time_remain)+"\"";
		}
		else if(cat==3){
			int pasttime =(int) (TimeUtils.millis()-start_time);
			if(!started) pasttime=0;
			float current_speed=- (velocityY+ g*pasttime/1000);
			// Here the speed is divided by 12 and shown with three decimals and a /s suffix.
			float score_per_second = current_speed/12f;
			str_current_score=String.format("%.03f", score_per_second)+"/s";
		}
		else if(cat==1||cat==5){
			current_score=score;
			str_current_score=String.valueOf(current_score);
		}
		else{
		if(started)
			current_score=(int)(TimeUtils.millis()-start_time);
		else
			current_score=0;
		str_current_score=String.format("%.03f", current_score/1000f)+"\"";
		}
		
		spriteBatch.begin();
		spriteBatch.enableBlending();
		// The x start is half the leftover width, so the text is centred on 480 units.
		float startX=(480-new GlyphLayout(font64, str_current_score).width)/2;
		font64.setColor(Color.BLACK);
		font64.draw(spriteBatch, str_current_score, startX, 720);
		spriteBatch.end();
	}
	/**
	 * Places each tile: row i runs from score to score+DISPLAYED_ROWS-1 and tile k =
	 * (i-score)*NUM_COLUMNS + j.
	 */
	private void fillDrawableBlocks() {
        	mBatchedCubesMesh = model.meshes.get(0);
		VertexAttributes vertexAttributes = mBatchedCubesMesh.getVertexAttributes();
		int vertexFloatSize = vertexAttributes.vertexSize / 4;
		mBatchedCubesVertices = new float[numCubes * 24 * vertexFloatSize];
		mBatchedCubesMesh.getVertices(mBatchedCubesVertices);
		
		int k = 0;
		float x, z = 0;
		// Speed changes only once score has moved since the last change, so the start with both at
		// 0 doesn't count.
		if(cat==5&&sub==3&&rows_added%13==0&&last_random!=score){//change velocity submode-
			 Random randv = new Random();
				int pasttime =(int) (TimeUtils.millis()-start_time);
				float delta=pasttime/1000f;
				change_times.add(delta);
				velocity_histories.add(velocityY);
				// The new speed is -(23 to 30)/12, between about -2.5 and -1.92.
				velocityY= 30-randv.nextInt(8);
				velocityY = -velocityY/6f/2f;
				last_random=score;
			}
		 
		for (int i = score; i < score+DISPLAYED_ROWS; i++) {
			   Random rand = new Random();
			   int picked_number = rand.nextInt(NUM_COLUMNS);
				
				if(two_colors&&i%7==0&&i!=0){
				int picked_number1 = rand.nextInt(NUM_COLUMNS);
				if(picked_number1==picked_number)
				{
					if(picked_number!=0)
						picked_number1=picked_number-1;
					else
						picked_number1=picked_number+1;
				}
				}
			for (int j = 0; j < NUM_COLUMNS; j++) {
			
				x = -(WIDTH - BLOCK_WIDTH) / 2 + j * BLOCK_WIDTH;

				// Modes without motion place each row by its distance from the current row, so a
				// correct tap pulls the next row forward.
				if((cat == 0||cat==2||cat==4))
					z = length/2f -(i-score)*BLOCK_HEIGHT;
				else{//all speed mode
				 float start_height = length/2f;
					
				if(cat==3) start_height=length/2f;
				
					 if(started){
							int pasttime =(int) (TimeUtils.millis()-start_time);
							float delta=pasttime/1000f;
							float distance_coverd=0;
						
							float last_change_time=0;
							if(cat==5&&sub==3){
								// Adds up the distance of each past speed period: with one change
								// at 5 s from -14/6, this is 5*(-2.333) = -11.67, which moves rows
								// 11.67 units forward.
								for(int k1=0; k1<change_times.size();k1++){
									float velocity_circ=velocity_histories.get(k1);
									distance_coverd=distance_coverd+(change_times.get(k1)-last_change_time)*velocity_circ;
									last_change_time = change_times.get(k1);
								}
							}
					  // velocityY and g are negative, so every term after i*BLOCK_HEIGHT pushes
					  // row i toward larger z as time passes.
					  z = start_height-i*BLOCK_HEIGHT-distance_coverd - velocityY *(delta-last_change_time) - 0.5f * g * delta * delta;
						}else{
							z =start_height-i*BLOCK_HEIGHT;
						}
				}
				   Color color;
				  
				   
				   if(two_colors&&i%7==0&&i!=0){
					   // When the row being tapped is a two-colour row and one colour was already
					   // greyed, its tiles keep their current colours; row i = score+1 is tile
					   // indexes NUM_COLUMNS and up.
					   if(i==(score+1)&&double_clicked){
						   color=tiles[k].getColor();
						
					   }
					   else if(j==pickedIndex1[i])
						   color=colors[pickedType1[i]];
					   else if(j==pickedIndex2[i])
						   color=colors[pickedType2[i]];
					   else color=Color.GRAY;
				   }else{
					   if(j==pickedIndex1[i])
						   color=colors[pickedType1[i]];
					   else color=Color.GRAY;
				   }
					  
				// The first NUM_COLUMNS tiles are held at z = length/2 and take the button
				// colours, whatever the row plan says.
				if(k<NUM_COLUMNS) {
					z = length/2f;//can be position of the ruler line
				}				
			
				// z is scaled by 1.5 when the tile is placed.
				tiles[k].translateTo(x, 0, 1.5f*z);
				
				if(k<NUM_COLUMNS)
					 tiles[k].setColor(colors[k]);
				 else
					 	tiles[k].setColor(color);
				 
				k++;
			}
		}
	}
	/**
	 * Shuffles each place from length-2 down to 1 with a random index up to it.
	 */
	private void ShuffleArray(Color[] array)
	{
		Random random = new Random();
	    for (int i = array.length - 2; i > 0; i--) // the last colour keeps its place
	    {
	        int index = random.nextInt(i + 1);
	        // Simple swap
	        Color temp = array[index];
	        array[index] = array[i];
	        array[i] = temp;
	    }
	}
	
	/**
	 * Returns the button tile nearest the touch ray, or -1 when none lies within a squared
	 * distance of 0.5, about 0.71 units.
	 */
	public int getObject (int screenX, int screenY) {
		int result = -1;
		Ray ray = camera3D.getPickRay(screenX, screenY);
		float distance = -1;

		for (int i = 0; i < NUM_COLUMNS; ++i) {
			Cube cube= tiles[i];
			position = cube.getPosition();
			// The pick ray's direction has unit length, so this dot product is the distance along
			// the ray to the point nearest the tile centre; a negative value means the tile is
			// behind the camera.
			float len = ray.direction.dot(position.x-ray.origin.x, position.y-ray.origin.y, position.z-ray.origin.z);
			if (len < 0)
				continue;
			float dist2 = position.dst2(ray.origin.x+ray.direction.x*len, ray.origin.y+ray.direction.y*len, ray.origin.z+ray.direction.z*len);
			if ((distance < 0 || dist2 <= distance) && dist2<=0.5f) {
				result = i;
				distance = dist2;
			}
		}
		
		
		return result;
	}
	
	
	
	
}
