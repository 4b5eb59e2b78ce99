/*
 * The libGDX entry point. create loads the asset provider, builds a game screen and a result
 * screen that both receive this instance, and shows the game screen first. getBestScore and
 * saveScore pass the cat and sub fixed at construction, so those two calls always address one
 * category pair. Most other public methods forward straight to the ActionResolver, while
 * currentScore and the failed flag are kept here for screens to read and set. The private helpers
 * build and draw a Box2D grid of dynamic blocks above four static buttons.
 */
package com.RalsaRio.tapright;

import com.RalsaRio.tapright.assets.AssetProvider;
import com.RalsaRio.tapright.item.PlayerItem;
import com.RalsaRio.tapright.model.Block;
import com.RalsaRio.tapright.screens.GameScreenSpaceWalk;
import com.RalsaRio.tapright.screens.ResultScreen;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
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

import java.util.ArrayList;
import java.util.Random;

public class TapRight extends Game {
	private ResultScreen resultScreen;
	private GameScreenSpaceWalk gameScreenSpaceWalk;
	private ShapeRenderer renderer;
	private World world;
	private AssetProvider provider;
	private ActionResolver gameEventListener;
	private OrthographicCamera camera;
	private Sprite sprite;
	private Texture texture;

	private SpriteBatch batch;
	private ArrayList<Body> boxes = new ArrayList<Body>();
	private ArrayList<Body> buttons = new ArrayList<Body>();
	/**
	 * Reused by renderBLock for every body instead of allocating a matrix per draw.
	 */
	Matrix4 transform = new Matrix4();
	private int currentScore;
	private int cat;
	private int sub;
	private boolean failed = false;

	/**
	 * The resolver is stored without a check; only the forwarding methods dereference it.
	 */
	public TapRight(ActionResolver gameEventListener, int cat, int sub) {
		this.gameEventListener = gameEventListener;
		this.cat = cat;
		this.sub = sub;
	}

	@Override
	public void create() 
	{		
		// Order matters: the provider loads before either screen is constructed, and setScreen is
		// called only after both exist.
		provider = new AssetProvider(this);
		provider.load();
		gameScreenSpaceWalk = new GameScreenSpaceWalk(this);
		resultScreen = new ResultScreen(this);
		gotoGameScreenSpaceWalk();
	}
	
	/**
	 * Frees the provider's clip sound; any exception is printed instead of thrown, so the caller
	 * keeps running.
	 */
	public void disposeClipSound()
	{
		try
		{
			provider.disposeClipSound();
		}
		catch(Exception e)
		{
			System.out.println("DISPOSE EXCEPTION PAUSE"+ e.toString());
		}
	}

	@Override
	public void dispose() {
		// hides the current screen
		super.dispose();
		try
		{
			// Provider disposal runs after the current screen is hidden; an exception is printed
			// so shutdown is not interrupted.
			provider.dispose();
		}
		catch(Exception e)
		{
			System.out.println("DISPOSE EXCEPTION PAUSE"+ e.toString());
		}
	}

	public void gotoGameScreenSpaceWalk() {
		setScreen(gameScreenSpaceWalk);

	}

	public void gotoResultScreen() {
		setScreen(resultScreen);

	}

	/**
	 * Returns true when either body of the contact is one of the button bodies, found by reference
	 * comparison over the buttons list; a contact between two blocks gives false.
	 */
	public boolean isBottomTouched(Contact contact) {
		boolean result = false;
		Body bd1 = contact.getFixtureA().getBody();
		Body bd2 = contact.getFixtureB().getBody();
		for (int i = 0; i < buttons.size(); i++) {
			if (bd1 == buttons.get(i) || bd2 == buttons.get(i)) {
				result = true;
				break;
			}
		}

		return result;
	}

	@Override
	public void resize(int width, int height) {
		super.resize(width, height);
	}

	@Override
	public void pause() {
		super.pause();
	}

	@Override
	public void resume() {
		super.resume();
	}

	/**
	 * Builds 40 rows of 4 dynamic blocks, each 8 wide and 12 tall (half-extents 4 and 6), with
	 * fixed rotation. Columns sit at x = -12, -4, 4, 12 and row i at y = 40 + 12*i, so the top row
	 * is at 508. In each row exactly one column, picked by nextInt(4), gets a type from 2 to 5;
	 * the rest get TYPE_WHITE.
	 */
	private void createBoxes() {
		// shared shape for all boxes
		PolygonShape boxPoly = new PolygonShape();
		boxPoly.setAsBox(4, 6);

		for (int i = 0; i < 40; i++) {
			Random rand = new Random();
			int picked_number = rand.nextInt(4);

			for (int j = 0; j < 4; j++) {
				// create a body
				BodyDef boxBodyDef = new BodyDef();
				boxBodyDef.type = BodyDef.BodyType.DynamicBody;
				boxBodyDef.fixedRotation = true;
				boxBodyDef.position.x = -12 + j * 8;
				boxBodyDef.position.y = 40 + i * 12;

				// world must already exist when this runs.
				Body boxBody = world.createBody(boxBodyDef);
				boxBody.createFixture(boxPoly, 1);

				int type;
				if (j == picked_number) {
					type = new Random().nextInt(4) + 2;
				} else {
					type = Block.TYPE_WHITE;
				}

				boxBody.setUserData(type);
				boxes.add(boxBody);
			}
		}

		// Each fixture keeps its own copy of the shape, so the native shape can be freed once all
		// bodies are built.
		boxPoly.dispose();
	}

	/**
	 * Four static buttons, 8 wide and 6 tall, at y = 3 under the same four column x positions as
	 * the blocks. Button j carries type j + 2, so from left to right the columns hold types 2 to
	 * 5.
	 */
	private void createButtons() {
		// shared shape for all buttons
		PolygonShape boxPoly = new PolygonShape();
		boxPoly.setAsBox(4, 3);

		for (int j = 0; j < 4; j++) {
			BodyDef boxBodyDef = new BodyDef();
			boxBodyDef.type = BodyDef.BodyType.StaticBody;
			boxBodyDef.position.x = -12 + j * 8;
			boxBodyDef.position.y = 3;

			Body boxBody = world.createBody(boxBodyDef);
			FixtureDef fixtureDef = new FixtureDef();
			fixtureDef.shape = boxPoly;
			fixtureDef.filter.groupIndex = 0; // Fixtures with the same negative
												// groupIndex will not collide
												// with each other
			boxBody.createFixture(boxPoly, 1f);
			boxBody.setUserData(j + 2);

			buttons.add(boxBody);
		}

		boxPoly.dispose();
	}

	// draws a block body as a rectangle with the given half width and half height
	private void renderBLock(Body body, float hx, float hy) {
		Vector2 pos = body.getWorldCenter();
		float angle = body.getAngle();

		// User data must be an Integer, as createBoxes and createButtons set it; anything else
		// fails the cast.
		int type = (Integer) body.getUserData();

		// The transform puts the origin at the body's center and rotates by its angle, so the rect
		// drawn from (-hx, -hy) with size 2hx by 2hy is centered on the body.
		transform.setToTranslation(pos.x, pos.y, 0);
		transform.rotate(0, 0, 1, (float) Math.toDegrees(angle));

		// White blocks are drawn as a black outline and all other types filled, so the shape type
		// is chosen before begin.
		if (type == Block.TYPE_WHITE) {
			renderer.begin(ShapeRenderer.ShapeType.Line);
		} else {
			renderer.begin(ShapeRenderer.ShapeType.Filled);
		}

		renderer.setTransformMatrix(transform);
		if (type == Block.TYPE_WHITE) {
			renderer.setColor(Color.BLACK);
		} else if (type == Block.TYPE_YELLOW) {
			renderer.setColor(Color.YELLOW);
		} else if (type == Block.TYPE_CYAN) {
			renderer.setColor(Color.CYAN);
		} else if (type == Block.TYPE_GREEN) {
			renderer.setColor(Color.GREEN);
		} else if (type == Block.TYPE_GREEN) {
			renderer.setColor(Color.GREEN);
		} else if (type == Block.TYPE_RED) {
			renderer.setColor(Color.RED);
		}
		renderer.rect(-hx, -hy, hx * 2, hy * 2);

		renderer.end();
	}

	/**
	 * Set by callback during a world query. Because reportFixture returns true the query
	 * continues, so hitBody ends up as the body of the last fixture reported; it is not cleared
	 * between queries.
	 */
	Body hitBody;
	Vector3 testPoint = new Vector3();
	QueryCallback callback = new QueryCallback() {
		@Override
		public boolean reportFixture(Fixture fixture) {
			// if the hit point is inside the fixture of the body
			// we report it
			hitBody = fixture.getBody();

			return true;

		}
	};

	public AssetProvider getAssetProvider() {
		return provider;
	}

	/**
	 * The best score for this instance's category pair, as stored by the resolver.
	 */
	public int getBestScore() {
		return gameEventListener.getBestScore(cat, sub);
	}

	public void saveScore(int score) {
		gameEventListener.saveScore(cat, sub, score);
	}

	public String getCategory(int cat) {
		return gameEventListener.getCategory(cat);
	}

	public String getSubCategory(int cat, int sub) {
		return gameEventListener.getSubCategory(cat, sub);
	}

	public Color colorFromHexString(String str) {
		return gameEventListener.colorFromHexString(str);
	}

	public void endgame() {
		gameEventListener.endgame();
	}

	public void showAds(boolean show) {
		gameEventListener.showAds(show);

	}

	public void ShareScreenshot(Pixmap pixmap, String text, String title) {
		gameEventListener.ShareScreenshot(pixmap, text, title);
	}

	public ArrayList<PlayerItem> getFriendTopScores(int cat, int sub) {
		return gameEventListener.getFriendTopScores(cat, sub);
	}

	public void setFriendTopScores(int cat, int sub, ArrayList<PlayerItem> list) {
		gameEventListener.setFriendTopScores(cat, sub, list);

	}

	public String getGameMusicList() {
		return gameEventListener.getGameMusicList();
	}

	public String getMyName() {
		return gameEventListener.getMyName();
	}

	public String getSoundMode() {
		return gameEventListener.getSoundMode();
	}

	public String getMusic() {
		return gameEventListener.getMusic();
	}

	public String getSound() {
		return gameEventListener.getSound();
	}

	/**
	 * The score of the current run, held on the Game object so any screen holding this instance
	 * can read or change it.
	 */
	public int getCurrentScore() {
		return currentScore;
	}

	public void setCurrentScore(int currentScore) {
		this.currentScore = currentScore;
	}

	public int getCat() {
		return cat;
	}

	public int getSub() {
		return sub;
	}

	/**
	 * Records whether the current run failed; it starts false and changes only through this
	 * setter.
	 */
	public void setGameFailed(boolean val) {
		this.failed = val;
	}

	public boolean getGameFailed() {
		return failed;
	}

}
