/*
 * Runs one play of a tap-the-matching-color game on libGDX. The constructor turns the chosen
 * category and sub-level into speed, acceleration, time goals and grid size. show() resets state,
 * builds a fresh Box2D world holding one static button per column, and precomputes the colored
 * column and color of every row. Each frame, render lays out the visible rows into the reusable
 * tiles array starting at row score, checks the current category's end conditions, steps the world
 * and draws tiles, buttons and a score or timer. touchDown finds the tapped button through a world
 * query and compares its color with the bottom visible row; gameOver hands the category's score to
 * the game object and switches to the result screen.
 */
package com.RalsaRio.tapright.screens;

import com.RalsaRio.tapright.TapRight;
import com.RalsaRio.tapright.model.Block;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.QueryCallback;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class GameScreen implements Screen, InputProcessor {

	/**
	 * Indexed both by tile type and by button column; types and button indices both stay below
	 * NUM_COLUMNS, which is at most 6.
	 */
	private Color[] colors;
	private Music currentItem;
	private int currentPlayingIndex;
	private long id;
	private World world;
	private ArrayList<Body> boxes = new ArrayList<Body>();
	private ArrayList<Body> buttons = new ArrayList<Body>();
	Matrix4 transform = new Matrix4();
	Vector3 testPoint = new Vector3();
	/**
	 * Set by the query callback to the body under the touch; touchDown clears it before each
	 * query, so null means nothing was hit.
	 */
	Body hitBody;
	/**
	 * The clock starts on the first correct tap, not when the screen shows; every elapsed time
	 * (scroll position, timers, time and speed scores) is TimeUtils.millis() minus start_time.
	 */
	private boolean started = false;
	private long start_time = 0;
	/**
	 * Rows to clear in category 0; score reaching NUM_SIZE ends the run as a success, and
	 * createBoxes builds this many rows.
	 */
	private int NUM_SIZE = 25;
	private final Matrix4 viewMatrix = new Matrix4();
	// game related variable
	private int score = 0;
	/**
	 * Score at the last random speed change in category 5 sub 3, so fillDrawableBlocks changes
	 * speed at most once per score value.
	 */
	private int last_random = 0;
	/**
	 * Scrolling rows move at velocityY + g * seconds world units per second; both are negative, so
	 * rows fall and speed up. Example: -22 and -0.2 give -24 after 10 seconds.
	 */
	private float velocityY = 0;
	/**
	 * Seconds allowed in category 2, or cycle length in category 4, where cyclegoal correct taps
	 * are needed per cycle.
	 */
	private int goaltime = 0;
	private int cyclegoal = 0;
	private float g = 0;
	/**
	 * Rows precomputed per play; fillDrawableBlocks reads rows score to score + DISPLAYED_ROWS -
	 * 1, so the pick arrays cover scores up to MAX_ROWS - DISPLAYED_ROWS.
	 */
	private int MAX_ROWS = 5000;
	private int NUM_COLUMNS = 4;
	/**
	 * World units seen by the camera; with the camera centred at (0, 24) the view spans x from -18
	 * to 18 and y from 0 to 48.
	 */
	final int WIDTH = 36;
	final int HEIGHT = 48;
	float BLOCK_HEIGHT = 12;
	private float BUTTON_HEIGHT = 6;
	/**
	 * When set, every 7th row after row 0 carries two colored tiles, each needing its own tap.
	 */
	private boolean two_colors = false;
	private int rows_added = 0;
	private boolean pro = false;
	/**
	 * True after the first of two taps on a two-color row, so fillDrawableBlocks keeps the cleared
	 * tile cleared instead of redrawing it from the precomputed pick.
	 */
	private boolean double_clicked = false;
	private boolean game_over = false;
	private boolean game_failed = false;

	// plays the selected tracks one after another, wrapping around to the first
	Music.OnCompletionListener listener = new Music.OnCompletionListener() {
		@Override
		public void onCompletion(Music music) {
			currentItem.dispose();
			// currentPlayingIndex names the next track to load; past the end of the list it wraps
			// to the first track.
			if (currentPlayingIndex < selectedList.size()) {
				currentItem = Gdx.audio.newMusic(Gdx.files.internal("music/" + selectedList.get(currentPlayingIndex) + ".mp3"));
				currentPlayingIndex ++;
			} else {
				currentPlayingIndex = 0;
				currentItem = Gdx.audio.newMusic(Gdx.files.internal("music/" + selectedList.get(0) + ".mp3"));
			}
			// Each new Music object needs the listener attached again, or the chain ends after
			// this track.
			currentItem.setOnCompletionListener(listener);
		}
	};

	private TapRight game;
	private ArrayList<String> selectedList;
	private BitmapFont font64;
	private Sound clickSound;
	private OrthographicCamera camera;
	private int cat;
	private int sub;
	private int DISPLAYED_ROWS;
	private float BLOCK_WIDTH;
	private ShapeRenderer renderer;
	private SpriteBatch spriteBatch;
	private Block[] tiles;
	private ArrayList<Float> change_times;
	private ArrayList<Float> velocity_histories;
	private int[] pickedIndex1;
	private int[] pickedType1;
	private int[] pickedIndex2;
	private int[] pickedType2;

	public GameScreen(final TapRight game){
		this.game = game;
		String musicSelection = game.getGameMusicList();
		
		// The music setting is a comma-separated list of track names, loaded as mp3 files under
		// music/.
		selectedList = new ArrayList<String>(Arrays.asList(musicSelection.split(",")));
		
		initColors();

		this.font64 = game.getAssetProvider().getfont64();
		// The click sound is fetched only in sound mode "1"; touchDown checks the same mode before
		// using it.
		if (game.getSoundMode().equals("1"))
			clickSound = game.getAssetProvider().getclickSound();
		// Centring the camera at height 24 puts y = 0 at the bottom edge, where the buttons sit.
		camera = new OrthographicCamera(WIDTH, HEIGHT);
		camera.position.set(0, HEIGHT/2 , 0);

		cat = game.getCat();
		sub = game.getSub();
		// Visible rows; the five- and six-column levels of category 5 raise this to 4 with shorter
		// blocks.
		DISPLAYED_ROWS = 3;

		// Category 0 is a race to clear NUM_SIZE fixed rows; pro also keeps a row from repeating
		// the previous row's color.
		if (cat == 0) {
			switch (sub) {
				case 0:
					NUM_SIZE = 25;
					break;
				case 1:
					NUM_SIZE = 50;
					break;
				case 2:
					NUM_SIZE = 50;
					pro = true;
					break;
			}
		}

		// Category 1 scrolls the rows down from a starting speed with a small acceleration.
		if (cat == 1) {
			switch (sub) {
				case 0:
					g = -0.2f;
					velocityY = -22;
					break;
				case 1:
					g = -0.2f;
					velocityY = -26;
					break;
				case 2:
					pro = true;
					g = -0.2f;
					velocityY = -26;
					break;
			}
		}

		// Category 3 uses stronger acceleration and is scored by the speed reached when the game
		// ends.
		if (cat == 3) {
			switch (sub) {
				case 0:
					g = -0.5f;
					velocityY = -24;
					break;
				case 1:
					g = -0.6f;
					velocityY = -24;
					break;
				case 2:
					g = -0.7f;
					velocityY = -24;
					break;
			}
		}

		// Category 2 counts correct taps within goaltime seconds.
		if (cat == 2) {
			switch (sub) {
				case 0:
					goaltime = 15;
				break;
				case 1:
					goaltime = 30;
				break;
				case 2:
					goaltime = 45;
				break;
			}
		}

		// Category 4 repeats goaltime-second cycles; by the end of the n-th cycle, score must
		// reach n * cyclegoal.
		if (cat == 4) {
			switch (sub) {
				case 0:
					goaltime = 8; cyclegoal = 15;
				break;
				case 1:
					goaltime = 10; cyclegoal = 18;
				break;
				case 2:
					goaltime = 12; cyclegoal = 20;
				break;
			}
		}

		// Category 5 levels: two-color rows, five or six columns with shorter blocks and buttons,
		// or pro with random speed changes.
		if (cat == 5) {
			switch (sub) {
				case 0:
					two_colors = true;
					g = -0.1f;
					velocityY = -21;
					break;
				case 1:
					g = -0.1f;
					NUM_COLUMNS = 5;
					BLOCK_HEIGHT = 9.6f;
					BUTTON_HEIGHT = 4.8f;
					velocityY = -21;
					DISPLAYED_ROWS = 4;
					break;
				case 2:
					g = -0.1f;
					NUM_COLUMNS = 6;
					BLOCK_HEIGHT = 8f;
					BUTTON_HEIGHT = 4f;
					velocityY = -18;
					DISPLAYED_ROWS = 4;
					break;
				case 3:
					g = -0.1f;
					pro = true;
					velocityY = -30;
					break;
			}
		}

		// Splits the 36-unit width: 9 for 4 columns, 7.2 for 5, 6 for 6. The cast avoids integer
		// division.
		BLOCK_WIDTH = WIDTH / (float) NUM_COLUMNS;
		renderer = new ShapeRenderer();
		spriteBatch = new SpriteBatch();

		// One reusable Block per visible cell, in row-major order from the bottom, so tiles[0] to
		// tiles[NUM_COLUMNS - 1] are the row the player must tap.
		tiles = new Block[DISPLAYED_ROWS * NUM_COLUMNS];
		for (int i = 0; i < DISPLAYED_ROWS * NUM_COLUMNS; i++) {
			tiles[i] = new Block(new Vector2(0, 0), -1);
		}

		change_times = new ArrayList<Float>();
		velocity_histories = new ArrayList<Float>();

		// Filled per play by initiatePickedColors: the column and color of each row's main tile,
		// and of the second tile used on two-color rows.
		pickedIndex1 = new int[MAX_ROWS];
		pickedType1 = new int[MAX_ROWS];

		pickedIndex2 = new int[MAX_ROWS];
		pickedType2 = new int[MAX_ROWS];
	}

	private void initColors() {
		colors = new Color[6];
		colors[0] = game.colorFromHexString("ff4dcbf7");
		colors[1] = game.colorFromHexString("ff9fe123");
		colors[2] = game.colorFromHexString("fff6a30c");
		colors[3] = game.colorFromHexString("ffb12ad1");
		colors[4] = game.colorFromHexString("fff62459");
		colors[5] = game.colorFromHexString("ff615d5a");
		ShuffleArray(colors);
	}

	private void initiatePickedColors() {
		for(int i = 0; i < MAX_ROWS; i++) {
			// Both generators share a seed made from the current second plus i * 1000, so each row
			// gets its own seed; plays started within the same second get the same rows.
			Random rand = new Random(TimeUtils.millis()/1000 + i*1000);
			int picked_number = rand.nextInt(NUM_COLUMNS);
			int picked_number1 = rand.nextInt(NUM_COLUMNS);
			Random rand1 = new Random(TimeUtils.millis()/1000 + i*1000);
			int type = rand1.nextInt(NUM_COLUMNS * 5000);
			// Reduced modulo NUM_COLUMNS so the type indexes a used color and matches a button.
			type %= NUM_COLUMNS;
			int type1 = rand1.nextInt(NUM_COLUMNS);

			// From row 1 on, the column never repeats the row below: it moves one left, or one
			// right from column 0. Pro applies the same rule to the color.
			if (i > 0) {
				if (pro == true && type == pickedType1[i-1]) {
					if (type > 0)
						type --;
					else
						type ++;
				}
				if (picked_number == pickedIndex1[i-1]) {
					if (picked_number > 0)
						picked_number --;
					else
						picked_number ++;
				}
			}
			
			// From row 2 on, three equal colors in a row are broken by moving the type up one, or
			// down two from the last type. With 4 columns, 3 after 3 and 3 becomes 1.
			if (i > 1) {
				if (type == pickedType1[i-1] && type == pickedType1[i-2]) {
					if (type == NUM_COLUMNS-1)
						type -= 2;
					else
						type ++;
				}
				
				if (picked_number == pickedIndex1[i-1]) {
					if (picked_number > 0)
						picked_number --;
					else
						picked_number ++;
				}
			}

			// After the moves above, so the two columns differ as they end up. Runs at most once,
			// since the neighbouring column always differs.
			while (picked_number1 == picked_number) {
				if (picked_number != 0)
					picked_number1 = picked_number - 1;
				else
					picked_number1 = picked_number + 1;
			}
			pickedIndex1[i] = picked_number;
			pickedType1[i] = type;

			pickedIndex2[i] = picked_number1;
			// The second tile's color must differ from the main tile's, using the same up-one or
			// down-two rule.
			if (type1 == type) {
				if (type1 == NUM_COLUMNS-1)
					type1 -= 2;
				else
					type1 ++;
			}
			pickedType2[i] = type1;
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
	public boolean touchDown(int x, int y, int pointer, int button) {
		// Screen pixels are converted to world units through the camera; Box2D is then asked for
		// fixtures in a 0.2-unit square around the point.
		testPoint.set(x, y, 0);
		camera.unproject(testPoint);
		hitBody = null;
		world.QueryAABB(callback, testPoint.x - 0.1f, testPoint.y - 0.1f, testPoint.x + 0.1f, testPoint.y + 0.1f);

		// Taps after game over do nothing. Before the first correct tap, a wrong color is ignored
		// because started is still false.
		if (!game_over) {
			if (hitBody != null) {
				if (game.getSoundMode().equals("1")) {
					// Stopping first keeps rapid taps from stacking click sounds; the volume is
					// set on the instance just started.
					clickSound.stop();
					id = clickSound.play();
					clickSound.setVolume(id, 0.5f);
				}

				for (int i = 0; i < buttons.size(); i++) {
					if (hitBody == buttons.get(i)) {
						boolean tap_right = false;
						boolean clicked_right_color = false;
						int numecolors = getColorsInRow();

						// A button's user data is its column index, which doubles as its color
						// type.
						int color_type = (int) hitBody.getUserData();

						// Only the bottom visible row is searched, and only the first tile with
						// the button's color is cleared.
						for (int k = 0; k < NUM_COLUMNS; k++) {
							Block bd = tiles[k];
							if (bd.m_type != color_type) {
								continue;
							}
							clicked_right_color = true;
							bd.changeColor(-1);
							// numecolors was counted before clearing. A value of 1 means this was
							// the row's last colored tile, so the row is done; 2 means a two-color
							// row still needs another tap.
							if (numecolors == 1) {
								tap_right = true;
							    this.double_clicked = false;
							} else
								this.double_clicked = true;

							break;
						}

						// The first correct tap starts the clock and music. Each finished row
						// raises score, which moves the visible window up by one row.
						if(tap_right) {
							if(!started){
								started = true;
								start_time = TimeUtils.millis();
								startWorld();
							}
							score++;
						}

						// A tap after the start that matches no bottom-row tile ends the game; in
						// category 0 it also marks the run as failed, so no time is saved.
						if (started && !clicked_right_color) {
							if (cat == 0)
								game_failed = true;
							gameOver();
						}

						break;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Counts the colored tiles in the bottom visible row: 1 on normal rows, 2 on an untouched
	 * two-color row, 0 if none.
	 */
	private int getColorsInRow() {
		int colors = 0;
		for (int k = 0; k < NUM_COLUMNS; k++) {
			Block bd = tiles[k];
			if (bd.m_type != -1) {
				colors ++;
			}
		}
		return colors;
	}

	/**
	 * Kinematic bodies are skipped and the query goes on; the first fixture that contains the
	 * point ends the query, with its body left in hitBody.
	 */
	QueryCallback callback = new QueryCallback() {
        @Override
        public boolean reportFixture (Fixture fixture) {
            if (fixture.getBody().getType() == BodyDef.BodyType.KinematicBody){ return true; }

            if (fixture.testPoint(testPoint.x, testPoint.y)) {
                hitBody = fixture.getBody();
                return false;
            } else
                return true;
        }
    };
	    
	/**
	 * Saves the score in each category's own unit and moves to the result screen; resetting
	 * started halts the started-only checks in render.
	 */
	private void gameOver() {
	    game_over = true;
	    switch (cat) {
	    	case 0:
	    		if (game_failed) {
	    			game.setGameFailed(true);
	    		}	    		
	    		else {
	                // Category 0 scores the clearing time in milliseconds.
	                int score = (int) (TimeUtils.millis() - start_time);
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
	            // Speed at the end, in rows per second times 1000. Example: sub 0 after 10 s gives
	            // -(-24 - 0.5 * 10) = 29 units/s, and 29 / 12 = 2.417 rows/s, so the score is
	            // 2416.
	            int pasttime = (int) (TimeUtils.millis() - start_time);
	            
	    		float current_speed = -(velocityY + g*pasttime/1000);
	    		float score_per_second_fload = current_speed / BLOCK_HEIGHT;
	    		int score_per_second = (int)(score_per_second_fload * 1000);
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
	    started = false;
	    if (game.getSoundMode().equals("2"))
			currentItem.stop();
	    game.gotoResultScreen();
	}
	    
	/**
	 * Adds one row of dynamic bodies BLOCK_HEIGHT above the newest box, so boxes must already hold
	 * a body. One tile, or two on every 7th row with two_colors, gets a random color.
	 */
	private void addRow() {
	    PolygonShape boxPoly = new PolygonShape();
	    boxPoly.setAsBox(BLOCK_WIDTH / 2, BLOCK_HEIGHT / 2);
	    Random rand = new Random();
	    int picked_number1 = -1;
	    int picked_number = rand.nextInt(NUM_COLUMNS);
	    if (two_colors && rows_added % 7 == 0 && rows_added != 0) {
	    	picked_number1 = rand.nextInt(NUM_COLUMNS);
	    	while (picked_number1 == picked_number) {
	    		if (picked_number != 0)
	    			picked_number1 = picked_number - 1;
	    		else
	    			picked_number1 = picked_number + 1;
	    	}
	    }
	    	
	    float posY = boxes.get(boxes.size() - 1).getPosition().y + BLOCK_HEIGHT;
	    for (int j = 0; j < NUM_COLUMNS; j++) {

	        //add box to the b2d world
	        BodyDef boxBodyDef = new BodyDef();
	        boxBodyDef.type = BodyDef.BodyType.DynamicBody;
	        boxBodyDef.fixedRotation = true;
	        boxBodyDef.position.x = -(WIDTH - BLOCK_WIDTH)/2 + j * BLOCK_WIDTH;
	        boxBodyDef.position.y = posY;
	        Body boxBody = world.createBody(boxBodyDef);

	        boxBody.createFixture(boxPoly, 1.0f);

	        int type;
	        if (j == picked_number || j == picked_number1) {
	        	type = new Random().nextInt(NUM_COLUMNS);
	        } else type = -1;
	        boxBody.setUserData(type);
	        
	        // Scrolling categories give the new row the speed reached so far, velocityY + g *
	        // seconds since start.
	        if (cat == 1 || cat == 3 || cat == 5) {
	        	int pasttime = (int) (TimeUtils.millis() - start_time);
	            boxBody.setLinearVelocity(0, velocityY + g * pasttime/ 1000);
	        } else
	        boxBody.setLinearVelocity(0, velocityY);
	        	
	        boxes.add(boxBody);
	        
	    }

	    // In category 5 sub 3, every 7th added row draws a new base speed from -32 to -20 and
	    // applies it to all boxes.
	    if (cat == 5 && sub == 3 && rows_added % 7 == 0 && rows_added != 0) {
	    	Random randv = new Random();
	    	int pasttime = (int) (TimeUtils.millis() - start_time);
	    	velocityY = randv.nextInt(13) - 32;
	        for (int j = 0; j < boxes.size(); j++) {
		        boxes.get(j).setLinearVelocity(0, velocityY + g * pasttime/ 1000);
	        }    	
	    }
	    boxPoly.dispose();
	    rows_added ++;
	}
	    
	private void startWorld() {
	    // Only starts the looping track, in sound mode "2"; no bodies are touched.
	    if (game.getSoundMode().equals("2")) {
	        currentItem = Gdx.audio.newMusic(Gdx.files.internal("music/" + game.getMusic() + ".mp3"));
	        currentItem.setLooping(true);
	        currentItem.play();
	    }
	}
	    
	private void stopWorld() {
	    for (int i = 0; i < boxes.size(); i++) {
	    	boxes.get(i).setLinearVelocity(0, 0);
	    }
	}
	
	private void setVelocity() {
	    for (int i = 0; i < boxes.size(); i++) {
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

	@Override
	public void render(float delta) {
        // Clear the screen
        Gdx.gl.glClearColor(1, 1, 1, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // Tiles are laid out first, so the bottom-row and end checks below see this frame's
        // positions.
        fillDrawableBlocks();

    	// The bottom visible row has sunk below 6, the top of the 6-unit buttons. Fixed-row
    	// categories keep it at 20, so only scrolling ones end here.
    	if (tiles[0].position.y < 6) {
    		gameOver();
    	}

	    if (cat == 0 && score == NUM_SIZE) {
	    	game_failed = false;
	    	gameOver();
	    }
	    
	    if (cat == 2 && started) {
	    	int playtime = (int)((TimeUtils.millis() - start_time)/1000);
	    	if (playtime >= goaltime)
	        	gameOver();
	    }
	    
	    // Example for sub 0 (8 s, 15 per cycle): at 16.4 s, playtime is 16 and cycles is 2, so a
	    // score under 30 ends the game.
	    if (cat == 4 && started) {
	    	int playtime = (int)((TimeUtils.millis() - start_time)/1000);
	    	if (playtime >= goaltime) {
	    		int cycles = playtime/goaltime;
	    		if (score < cyclegoal * cycles)
					gameOver();	    		
	    	}
	    }
	    
	    // Steps the Box2D world by the frame time with 8 velocity and 3 position iterations.
	    world.step(delta, 8, 3);

	    // Tell the camera to update its matrices.
	    camera.update();

	    // Tell the ShapeRenderer to render in the
	    // coordinate system specified by the camera.
	    renderer.setProjectionMatrix(camera.combined);

	    renderBoxes();
	    drawScore();
	}

	@Override
	public void resize(int width, int height) {
		
	}

	@Override
	public void show() {
		// Everything a previous play changed is reset here, so a screen shown again starts fresh.
		game_over = false;
		started = false;
		start_time = 0;
		score = 0;
		rows_added = 0;
		last_random = 0;
		double_clicked = false;
        // The last play's world goes with it; render may still step it after hide.
        if (world != null)
        	world.dispose();
        world = new World(new Vector2(0.0f, 0.0f), true);
        boxes.clear();
        buttons.clear();
        change_times.clear();
        velocity_histories.clear();
        // This level's random speed changes overwrite velocityY, so it restarts at -28 for each
        // play.
        if (cat == 5 && sub == 3)
        	velocityY = -28;
        createButtons();
        initiatePickedColors();
        Gdx.graphics.setContinuousRendering(true);
        Gdx.input.setInputProcessor(this);
		game.showAds(false);
	}
	
	/**
	 * Removes every box and button body from the world; the lists still hold them, so hide clears
	 * the lists right after.
	 */
	private void destroyWorld() {
        for (int i = 0; i < boxes.size(); i++)
        	world.destroyBody(boxes.get(i));
        for (int i = 0; i < buttons.size(); i++)
        	world.destroyBody(buttons.get(i));
	}

	@Override
	public void hide() {
		// Bodies are destroyed before the lists are cleared, because destroyWorld walks those
		// lists.
		stopWorld();
		destroyWorld();
		boxes.clear();
        buttons.clear();
        
	    // currentItem is used only in sound mode "2", from the first correct tap on.
	    if (game.getSoundMode().equals("2") && currentItem != null) {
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
		renderer.dispose();
		spriteBatch.dispose();
	}
	
	/**
	 * Builds NUM_SIZE rows of kinematic bodies at the same start heights fillDrawableBlocks uses
	 * (20, or 32 in category 3); the touch query ignores kinematic bodies.
	 */
	private void createBoxes() {
		PolygonShape boxPoly = new PolygonShape();
        boxPoly.setAsBox(BLOCK_WIDTH / 2, BLOCK_HEIGHT / 2);

		for (int i = 0; i < NUM_SIZE; i++) {
			Random rand = new Random();
			int picked_number = rand.nextInt(NUM_COLUMNS);
			int picked_number1 = -1;
			if (two_colors && i % 7 == 0 && i != 0)	{
	            picked_number1 = rand.nextInt(NUM_COLUMNS);
	            while (picked_number1 == picked_number) {
	            	if (picked_number != 0)
	            		picked_number1 = picked_number - 1;
	            	else
	            		picked_number1 = picked_number + 1;
				}
			}

	        for (int j = 0; j < NUM_COLUMNS; j++) {
		        
		        //add box to the b2d world
		        BodyDef boxBodyDef = new BodyDef(); 
		        boxBodyDef.type = BodyDef.BodyType.KinematicBody;
	            boxBodyDef.fixedRotation = true;
		        boxBodyDef.position.x = -(WIDTH - BLOCK_WIDTH)/2 + j * BLOCK_WIDTH;
		        if (cat == 3)
		        	boxBodyDef.position.y = 32 + i * BLOCK_HEIGHT;
		        else
		        	boxBodyDef.position.y = 20 + i * BLOCK_HEIGHT;
		        boxBodyDef.linearVelocity.x = 0;
		        boxBodyDef.linearVelocity.y = 0;
	    
		        Body boxBody = world.createBody(boxBodyDef); 
		        
		        boxBody.createFixture(boxPoly, 1.0f);	

		        int type;
		        if (j == picked_number || j == picked_number1) {
		        	type = new Random().nextInt(NUM_COLUMNS);
		        }
		        else type = -1;

				boxBody.setUserData(type);
		        boxes.add(boxBody);
	        }

		}
        boxPoly.dispose();
	}
	
	
	/**
	 * Static bodies along the bottom, centred at half the button height, one per column. The
	 * column index is stored as user data, serving as both identity and color.
	 */
	private void createButtons() {
		PolygonShape boxPoly = new PolygonShape();
        boxPoly.setAsBox(BLOCK_WIDTH / 2, BUTTON_HEIGHT / 2);

		for (int j = 0; j < NUM_COLUMNS; j++) {		        
	        //add box to the b2d world
	        BodyDef boxBodyDef = new BodyDef(); 
	        boxBodyDef.type = BodyDef.BodyType.StaticBody;
	        boxBodyDef.position.x = -(WIDTH - BLOCK_WIDTH)/2 + j * BLOCK_WIDTH;
	        boxBodyDef.position.y = BUTTON_HEIGHT / 2;
	    
	        Body boxBody = world.createBody(boxBodyDef); 
	
	        FixtureDef fixtureDef = new FixtureDef();
	        fixtureDef.shape = boxPoly;
	        fixtureDef.filter.groupIndex = 0;
	        
	        boxBody.createFixture(boxPoly, 1.0f);	    
			
			boxBody.setUserData(j);
	        buttons.add(boxBody);         
		}
        boxPoly.dispose();
	}
	    
	    
	/**
	 * Draws colored tiles and buttons filled, then black outlines on top, reusing one transform
	 * matrix for every shape.
	 */
	private void renderBoxes() {
		int limit = tiles.length;
		
		if (cat == 0) {
			// Only rows still to clear are drawn. Example: NUM_SIZE 25 and score 24 leave one row,
			// so 4 tiles with 4 columns.
			limit = Math.min(limit, (NUM_SIZE - score) * NUM_COLUMNS);
		}
		
		renderer.begin(ShapeRenderer.ShapeType.Filled);
		for (int i = 0; i < limit; i++) {
			Block block = tiles[i];
			if (block == null)
				continue;		
			Vector2 pos = block.position;
			transform.setToTranslation(pos.x, pos.y, 0);
			int type = block.m_type;
			if (type != -1) {
				renderer.setColor(colors[type]);
				renderer.setTransformMatrix(transform);
				renderer.rect(-BLOCK_WIDTH / 2, -BLOCK_HEIGHT / 2, BLOCK_WIDTH, BLOCK_HEIGHT);
			}
		}
	    
		for (int i = 0; i < buttons.size(); i++) {
			Body body = buttons.get(i);
			if (body == null)
				continue;		
			Vector2 pos = body.getPosition();
			transform.setToTranslation(pos.x, pos.y, 0);
			int type = (int) body.getUserData();
			renderer.setColor(colors[type]);
			renderer.setTransformMatrix(transform);
			renderer.rect(-BLOCK_WIDTH / 2, -BUTTON_HEIGHT / 2, BLOCK_WIDTH, BUTTON_HEIGHT);			
		}
		renderer.end();
		
		renderer.begin(ShapeRenderer.ShapeType.Line);
		for (int i = 0; i < limit; i++) {
			Block block = tiles[i];
			if (block == null)
				continue;		
			Vector2 pos = block.position;
			transform.setToTranslation(pos.x, pos.y, 0);
			renderer.setColor(Color.BLACK);
			renderer.setTransformMatrix(transform);
			renderer.rect(-BLOCK_WIDTH / 2, -BLOCK_HEIGHT / 2, BLOCK_WIDTH, BLOCK_HEIGHT);
		}
		
		for (int i = 0; i < tiles.length; i++) {
			Block block = tiles[i];
			if (block == null)
				continue;		
			Vector2 pos = block.position;
			int type = block.m_type;
			if (type != -1) {
				renderer.setColor(Color.BLACK);
				renderer.setTransformMatrix(transform.setToTranslation(pos.x, pos.y, 0));
				renderer.rect(-BLOCK_WIDTH / 2, -BLOCK_HEIGHT / 2, BLOCK_WIDTH, BLOCK_HEIGHT);
			}
		}
		
		renderer.end();
	}
	    
	    
	private void renderButtons() {
		renderer.begin(ShapeRenderer.ShapeType.Filled);
		for (int i = 0; i < buttons.size(); i++) {
			Body body = buttons.get(i);
			if (body == null)
				continue;		
			Vector2 pos = body.getPosition();
			transform.setToTranslation(pos.x, pos.y, 0);
			int type = (int) body.getUserData();
			renderer.setColor(colors[type]);
			renderer.setTransformMatrix(transform);
			renderer.rect(-BLOCK_WIDTH / 2, -BUTTON_HEIGHT / 2, BLOCK_WIDTH, BUTTON_HEIGHT);			
		}
		renderer.end();	    	   
	    
		renderer.begin(ShapeRenderer.ShapeType.Line);
		for (int i = 0; i < buttons.size(); i++) {
			Body body = buttons.get(i);
			if (body == null)
				continue;		
			Vector2 pos = body.getPosition();
			transform.setToTranslation(pos.x, pos.y, 0);
			renderer.setTransformMatrix(transform);
			renderer.setColor(Color.BLACK);
			renderer.rect(-BLOCK_WIDTH / 2, -BUTTON_HEIGHT / 2, BLOCK_WIDTH, BUTTON_HEIGHT);
		}
		renderer.end();
	}

	/**
	 * Draws one body at its world centre, rotated by its angle, with half-extents halfWidth and d.
	 * It is always outlined and filled only when its type is a color.
	 */
	private void renderBLock(Body body, float halfWidth, float d) {
		Vector2 pos = body.getWorldCenter();
		float angle = body.getAngle();
		
		int type = (int)body.getUserData();
		transform.setToTranslation(pos.x, pos.y, 0);
		transform.rotate(0, 0, 1, (float)Math.toDegrees(angle));
		
		if (type != -1) {
			renderer.begin(ShapeRenderer.ShapeType.Filled);
			renderer.setTransformMatrix(transform);
			renderer.setColor(colors[type]);
			renderer.rect(-halfWidth, -d, halfWidth * 2, d * 2);
			renderer.end();
		}
		
		renderer.begin(ShapeRenderer.ShapeType.Line);
		renderer.setTransformMatrix(transform);
		renderer.setColor(Color.BLACK);
		renderer.rect(-halfWidth, -d, halfWidth * 2, d * 2);
		renderer.end();
	}
	
	/**
	 * Shifts every box down 12 units, one default block height, keeping x and angle.
	 */
	private void MoveDownBoxes() {
		for (int i = 0; i < boxes.size(); i ++)
			boxes.get(i).setTransform(boxes.get(i).getPosition().x, boxes.get(i).getPosition().y - 12, boxes.get(i).getAngle());
	}
	
	
	/**
	 * True when either body in the contact is one of the buttons.
	 */
	public boolean isBottomTouched(Contact contact) {
		Body bd1 = contact.getFixtureA().getBody();
		Body bd2 = contact.getFixtureB().getBody();

		for (int i = 0; i < buttons.size(); i ++) {
			if (bd1 == buttons.get(i) || bd2 == buttons.get(i)) {
				return true;
			}
		}
		
		return false;
	}
	
	private void drawScore() {
		String str_current_score = "";

		// Text uses its own 480 by 800 projection, independent of the world camera, and is centred
		// by measured width at height 720.
		viewMatrix.setToOrtho2D(0, 0, 480, 800);
		spriteBatch.setProjectionMatrix(viewMatrix);
		
			if (cat == 2 || cat == 4) {
	  		  float time_remain = goaltime;
	  		  int pasttime = (int) (TimeUtils.millis() - start_time);
	  		  // Category 4 counts down within the current cycle. Example: with goaltime 8 at 19.5
	  		  // s, 19500 % 8000 = 3500 ms, shown as 4.500.
	  		  if (cat == 4)
	  			    pasttime %= goaltime * 1000;
	  		  if(started){
	  		        time_remain = goaltime - pasttime / 1000.0f;
	  		  }
	  		  str_current_score = String.format("%.03f", time_remain) + "\"";
	  	  } else if (cat == 3) {
	          int pasttime = (int) (TimeUtils.millis() - start_time);
	          if (!started) {
	            pasttime = 0;
	          }
	          float current_speed = -(velocityY + g*pasttime/1000);
	          // Rows per second, at 12 units per row as with category 3's blocks.
	          str_current_score = String.format("%.03f", current_speed / 12) + "/s";
	  	  } else if (cat == 1 || cat == 5) 
	  		  str_current_score = String.valueOf( score );
	        else  {
		          // Category 0 shows seconds since the first correct tap, and 0 before it.
		          int current_score = 0;
		          if (started) {
		              current_score = (int) (TimeUtils.millis() - start_time);
		          }
		          str_current_score = String.format("%.03f", current_score / 1000.0f) + "\"";
			}
		

		spriteBatch.begin();
		spriteBatch.enableBlending();

		float startX = (480 - new GlyphLayout(font64, str_current_score).width)/2;
		font64.setColor(Color.BLACK);

		font64.draw(spriteBatch, str_current_score, startX, 720);

		spriteBatch.end();

	}

	/**
	 * Fills tiles with the DISPLAYED_ROWS rows from index score up, taking colored columns and
	 * colors from the precomputed picks and positions from the category.
	 */
	private void fillDrawableBlocks()
	{
		int index = 0;
		// When the score has moved since the last change and rows_added is a multiple of 13, the
		// change time and the old speed are recorded; velocityY then gets a random value from -30
		// to -23.
		if (cat == 5 && sub == 3 && rows_added % 13 == 0 && last_random != score) {
			Random randv = new Random();
			int pasttime = (int) (TimeUtils.millis() - start_time);
			float delta = pasttime/1000.0f;
			
			change_times.add(delta);
			velocity_histories.add(velocityY);
	    	velocityY = randv.nextInt(8) - 30;
	    	
	    	last_random = score;
		}
		

		// Row i keeps its absolute index, so after each correct tap the same rows slide down into
		// lower tile slots.
		for (int i = score; i < score + DISPLAYED_ROWS; i++) {
			
			for (int j = 0; j < NUM_COLUMNS; j++) {
				float x = -(WIDTH - BLOCK_WIDTH)/2 + j * BLOCK_WIDTH;

				float y;
				// Fixed categories keep the bottom visible row at 20, with the others stacked
				// BLOCK_HEIGHT apart.
				if (cat == 0 || cat == 2 || cat == 4)
					y = 20 + (i - score) * BLOCK_HEIGHT;
				else {
					float start_height = 20;
					if (cat == 3)
						start_height = 32;
					if (started) {
						int pasttime = (int) (TimeUtils.millis() - start_time);
						float delta = pasttime/1000.0f;		
						float distance_coverd = 0, last_change_time = 0;
				    	if (cat == 5 && sub == 3) {
				    		// Sums the distance of each closed speed segment, from the previous
				    		// change to this one at the speed then in force; the open segment
				    		// since the last change uses velocityY.
				    		for (int k = 0; k < change_times.size(); k ++) {
				    			distance_coverd += (change_times.get(k) - last_change_time) * velocity_histories.get(k);
				    			last_change_time = change_times.get(k);
				    		}
						}
				    	// initial velocity = velocityY
				    	// acceleration = g;
						y = i * BLOCK_HEIGHT + start_height + distance_coverd + velocityY * (delta - last_change_time) + 0.5f*g*delta*delta;
					} else
						y = start_height + i * BLOCK_HEIGHT;
				}

				int type;
				// Two-color rows use both picks. On the bottom row after one of its two taps, each
				// tile keeps its current type, so the cleared one stays empty.
				if (two_colors && i % 7 == 0 && i != 0){
					
				      if (i == score && this.double_clicked == true)
				          type = tiles[index].m_type;
				      else if (j == pickedIndex1[i])
				    	  type = pickedType1[i];
				      else if (j == pickedIndex2[i])
				    	  type = pickedType2[i];
				      else {
				          type = -1; 
				      }
					
				} else if (j == pickedIndex1[i]) {
			    	  type = pickedType1[i];
			    } else {
			        type = -1;
			    }
				tiles[index].setInfo(x, y, type);
				index ++;
			}
		}
	}

	private void ShuffleArray(Color[] array)
	{

	    Random random = new Random();
	    // Swaps each entry from the second-last down to index 1 with a random entry at or below
	    // it; starting at length - 2 leaves the last color in place.
	    for (int i = array.length - 2; i > 0; i--)
	    {
	        int index = random.nextInt(i + 1); 

	        Color temp = array[index];
	        array[index] = array[i];
	        array[i] = temp;
	    }
	}
}
