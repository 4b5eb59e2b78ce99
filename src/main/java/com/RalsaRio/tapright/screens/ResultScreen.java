/*
 * Shows the end-of-round result: a title from the current category and sub-category, the score or
 * a Failed label, the best score, HOME, SHARE and RETRY buttons, and a friends' high score panel
 * when entries exist. The constructor builds colors, styles, widgets and listeners once. Each show
 * clears the reused stage and table, refills them from the game's current state, may play a result
 * sound and merges the player's score into the friends' list. show also turns off continuous
 * rendering, so render draws only on request or input. hide frees the texture show makes with the
 * panel, and dispose also frees the stage and the texture init makes.
 */
package com.RalsaRio.tapright.screens;

import com.RalsaRio.tapright.TapRight;
import com.RalsaRio.tapright.assets.AssetProvider;
import com.RalsaRio.tapright.item.PlayerItem;
import com.RalsaRio.tapright.utils.ScreenshotFactory;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Pixmap.Format;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.StretchViewport;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import java.util.ArrayList;

public class ResultScreen implements Screen, InputProcessor{
	
	private TapRight game;
	private TextButton end_game_button;
	private TextButton share_button;
	private TextButton play_again_button;
	private TextButton.TextButtonStyle textButtonStyle;
	
	private Stage stage;
	private Table table;
	
	private Table topScorestbl;
	private NinePatchDrawable background;
	private NinePatchDrawable hs_background;
	private TextureRegionDrawable backgrounddrawable, backgrounddrawable1;
	private ArrayList<PlayerItem> topscores;
	
	private BitmapFont font64, font36r, font36t, font32r, font36b;
	private Label.LabelStyle ls,fs, ts,hs, tss;
	private Label label_title, label_failed, label_current_score, label_best_score;
	
	private AssetProvider provider;
	private Texture tr, tr2;
	private Pixmap pm1, pm2;
	private static String CANVAS_URL = "http://www.tapgame.example/mt/";
	/**
	 * One clear color per category, indexed by getCat(), so render needs a category from 0 to 5.
	 */
	private Color colors[];
	private Color titleColor, bg_color;
	
	private void initColors() {
		colors = new Color[6];
		colors[0] = game.colorFromHexString("ff4dcbf7");
		colors[1] = game.colorFromHexString("ff9fe123");
		colors[2] = game.colorFromHexString("fff6a30c");
		colors[3] = game.colorFromHexString("ffffd320");
		colors[4] = game.colorFromHexString("ffb12ad1");
		colors[5] = game.colorFromHexString("ffff5a5a");
		bg_color = colorFromHex(0xff615d5a);
	}
	
	// value holds the color as ARGB, one byte per channel
	public static Color colorFromHex(long value) {  
	    // Each channel is masked, shifted down to 0..255 and divided by 255: bg_color's 0xff615d5a
	    // gives alpha 255, red 97, green 93 and blue 90, about (0.38, 0.36, 0.35, 1).
	    float a = ((value & 0xFF000000L) >> 24);  
	    float r = ((value & 0x00FF0000) >> 16);  
	    float g = ((value & 0x0000FF00) >> 8);  
	    float b = ((value & 0x000000FF));  
	    return new Color(r / 255f, g / 255f, b / 255f, a / 255f);  
	}  

	/**
	 * Order matters: initColors needs game, init reads the fonts and nine-patches that loadAssets
	 * fetches, and initButtonListeners needs the buttons that init creates.
	 */
	public ResultScreen(TapRight ingame)
	{
		game = ingame;
		initColors();
		
		stage = new Stage(new StretchViewport(480, 800));
		table = new Table();
		
		loadAssets();
		init();
		initButtonListeners();
	}
	
	/**
	 * These InputProcessor methods all return false and take no action; show makes the stage the
	 * input processor, so its buttons receive the touches.
	 */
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
	public boolean mouseMoved(int screenX, int screenY) {
		return false;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		return false;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		return false;
	}

	@Override
	public boolean keyDown(int keycode) {
		return false;
	}

	@Override
	public void render(float delta) {
		
		// A getCat() outside 0 to 5 throws an ArrayIndexOutOfBoundsException here.
		Color type_bg_color = colors[game.getCat()];
		Gdx.gl.glClearColor(type_bg_color.r, type_bg_color.g, type_bg_color.b, type_bg_color.a);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		stage.act(Gdx.graphics.getDeltaTime());
		stage.draw();
		
	}

	@Override
	public void resize(int width, int height) {
		
	}

	@Override
	public void show() {
		// With continuous rendering off, frames come only from requests and input events, so one
		// frame is requested for the rebuilt stage.
		Gdx.graphics.setContinuousRendering(false);
		Gdx.graphics.requestRendering();
		
		// The same stage and table serve every visit; without clearing, each show would append its
		// rows again.
		stage.clear();
		table.clear();
		int cat = game.getCat();
		int sub = game.getSub();
		String title = game.getCategory(cat);
		String sub_title = game.getSubCategory(cat, sub);
		label_title.setText(title.toUpperCase() + " " + sub_title);
		int current_score = game.getCurrentScore();
		int best_score = game.getBestScore();
		boolean soundOn = !game.getSoundMode().equals("3");
		if(soundOn) {
			if(game.getGameFailed()) {
				Sound fail=game.getAssetProvider().getfailSound();
				// Stopping first keeps a replay from overlapping an earlier play of the same
				// sound.
				fail.stop();
				long id = fail.play();
				
				fail.setVolume(id, 1.0f);
			} else if(current_score == best_score && current_score != 0){
				Sound success=game.getAssetProvider().getsucessSound();
				success.stop();
				long id = success.play();
				
				success.setVolume(id, 1.0f);
			}
		}
		String str_current_score, str_best_score;
		// Scores are integers in thousandths: category 3 shows a rate, 2500 as 2.500/s; categories
		// 1, 2, 4 and 5 show the raw count; any other category shows seconds, 12045 printing as
		// 12.045 with a trailing quote.
		if(cat == 3) {
			str_current_score = String.format("%.03f", (float)current_score/1000.0f) + "/s";
			str_best_score = String.format("%.03f", (float)best_score/1000.0f) + "/s";
		} else if(cat == 1 || cat == 2 || cat == 4 || cat == 5) {
			str_current_score = String.valueOf(current_score);
			str_best_score = String.valueOf(best_score);
		} else {
			int current_score_sec = current_score/1000;
			int current_score_rod = current_score%1000;
			
			str_current_score = String.valueOf(current_score_sec) + "." + String.format("%03d", current_score_rod) + "\"";
			
			int best_score_sec = best_score/1000;
			int best_score_rod = best_score%1000;
			
			str_best_score = String.valueOf(best_score_sec) + "." + String.format("%03d", best_score_rod) + "\"";
		}
		label_current_score.setText(str_current_score);
		label_best_score.setText("BEST: " + str_best_score);
		
		// Three columns: the text rows span all three, and the buttons take one column each on the
		// last row.
		table.add(label_title).colspan(3).spaceBottom(15);
		if(game.getGameFailed()) {
            table.row();
			table.add(label_failed).colspan(3).spaceBottom(15);
		} else {
            table.row();
			table.add(label_current_score).colspan(3).spaceBottom(15);
		}
		
        if (best_score != 0) {
            table.row();
            table.add(label_best_score).colspan(3);
        }
        
        table.row();
        end_game_button.setStyle(textButtonStyle);
        share_button.setStyle(textButtonStyle);
        play_again_button.setStyle(textButtonStyle);
		table.add(end_game_button).width(120).height(45).spaceTop(60);
		table.add(share_button).width(120).height(45).padLeft(25).spaceTop(60);
		table.add(play_again_button).width(120).height(45).padLeft(25).spaceTop(60);
		table.setPosition(0.0f, 50.0f);
		// The friends' list is edited in place below and written back only when the player's score
		// moves into it.
		topscores = game.getFriendTopScores(game.getCat(), game.getSub());
		if (topscores != null && !game.getGameFailed()) {
			if (topscores.size() > 0) {		
				// The scan stops at the first friend the current score beats, or at the player's
				// own entry. Example, category 1, list A 50, B 40, me 30, current 45: A is not
				// beaten, B is, so the new entry goes in at index 1, giving A, me 45, B, me 30,
				// and the loop below drops me 30.
				for(int i = 0; i < topscores.size(); i++){
					PlayerItem item = topscores.get(i);
					// A score that is not a decimal integer throws NumberFormatException here.
					int score = Integer.parseInt(item.score);
					int current = game.getCurrentScore();
					// category 0 ranks lower scores higher, the others rank higher scores higher
					if((game.getCat() == 0 && current < score) || 
							(game.getCat() != 0 && current > score)) {
						// The player goes ahead of the first friend they beat, and the player's own
						// entry further down goes. If that entry is already the player's own, it
						// is replaced instead.
						PlayerItem pitem = new PlayerItem();
						pitem.name = game.getMyName();
						pitem.score = String.valueOf(current);
						if(!item.name.equals(game.getMyName())) {
							topscores.add(i, pitem);
							// Walking back from the end to just past i means removals never shift
							// entries still to be checked, and the new entry at i stays.
							for(int j = topscores.size() - 1; j > i; j--)
								if(topscores.get(j).name.equals(game.getMyName()))
									topscores.remove(j);
						} else {
							topscores.set(i, pitem);
						}
						game.setFriendTopScores(game.getCat(), game.getSub(), topscores);
						break;
					} else if(item.name.equals(game.getMyName())) {
						break;
					}
				}
			}
		}
		
		// Only the entry at index 2 is removed: three entries become two, and a longer list loses
		// just its third.
		if(topscores != null && topscores.size() > 2) {
			topscores.remove(2);
		}
		if (topscores != null && topscores.size() > 0) {			
			topScorestbl = new Table();
			topScorestbl.setSize(480, 180);
			topScorestbl.setPosition(0.0f, 0.0f);
			
			// This texture is made only when the panel is built, which is why hide checks tr2 for
			// null before freeing it.
			pm2 = new Pixmap(1, 1, Format.RGB565);
		    pm2.setColor(bg_color);	
		    pm2.fill();
		    tr2 = new Texture(pm2);
		    backgrounddrawable1 = new TextureRegionDrawable(new TextureRegion(tr2));
			topScorestbl.setBackground(hs_background);
			
			Label label_hs_title = new Label("HIGH SCORES", ts);
			topScorestbl.add(label_hs_title).colspan(2);

			for (int i = 0; i < topscores.size(); i++) {

				topScorestbl.row().fillX();
				PlayerItem item = topscores.get(i);
				
				// Rows read as a space, the 1-based rank and the name, such as " 1. Name", with
				// the formatted score in the next column.
				Label label_rank_name = new Label(" " + String.valueOf(i + 1) + ". " + item.name, tss);
				String str_score = processScore(Integer.parseInt(item.score), game.getCat());
				Label label_score = new Label(" " + str_score, tss);
				topScorestbl.add(label_rank_name).align(Align.left);
				topScorestbl.add(label_score).align(Align.left).padLeft(10);
				
				
			}
		}	
		if (topscores != null && topscores.size() > 0) {	
			stage.addActor(topScorestbl);
		}
		table.setFillParent(true);
		stage.addActor(table);
		
		Gdx.input.setInputProcessor(stage);
		game.showAds(true);
	}

	@Override
	public void hide() {
		// the high scores' background is made anew by each show
		if (tr2 != null) {
			// pm2 and tr2 are always made together, so the tr2 check covers both; nulling tr2
			// keeps a later hide or dispose from freeing them twice.
			tr2.dispose();
			pm2.dispose();
			tr2 = null;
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
		// hide runs first to free any per-show texture; fonts and nine-patches belong to the asset
		// provider and are not freed here.
		hide();
		stage.dispose();
		tr.dispose();
		pm1.dispose();
	}
	
	private void loadAssets(){
		
		provider=game.getAssetProvider();
		font32r = game.getAssetProvider().getfont32r();
		font36r = game.getAssetProvider().getfont36r();
		font36t=  game.getAssetProvider().getfont36t();
		font36b = game.getAssetProvider().getfont36b();
		font64 = game.getAssetProvider().getfont64();
		background=game.getAssetProvider().getBackGround();
		hs_background=game.getAssetProvider().getHsBackGround();
		
	}
	
	private void init() {
		
		textButtonStyle = new TextButton.TextButtonStyle();
		
		textButtonStyle.font = font36r;
		textButtonStyle.fontColor = Color.WHITE;
		
	    pm1 = new Pixmap(1, 1, Format.RGB565);
	    pm1.setColor(bg_color);	
	    pm1.fill();
	    tr = new Texture(pm1);
	    backgrounddrawable = new TextureRegionDrawable(new TextureRegion(tr));		
		textButtonStyle.up = background;
		textButtonStyle.down = background;
		
		end_game_button = new TextButton("HOME", textButtonStyle);
		play_again_button = new TextButton("RETRY", textButtonStyle);
		share_button = new TextButton("SHARE", textButtonStyle);
		
		// Style roles: hs for the title, fs in black for the score and Failed text, ts for the
		// high score heading, tss for the best score and the table rows.
		hs = new Label.LabelStyle(font36b, Color.WHITE);
		ts = new Label.LabelStyle(font36r, Color.WHITE);
		
		ls = new Label.LabelStyle(font64, Color.WHITE);
		fs = new Label.LabelStyle(font64, Color.BLACK);
		tss = new Label.LabelStyle(font32r, Color.WHITE);
		
		label_title = new Label("", hs);
		label_failed = new Label("Failed", fs);
		label_best_score = new Label("", tss);
		label_current_score = new Label("", fs);
		
	}
	
	private void initButtonListeners(){
		
		end_game_button.addListener(new ChangeListener() {
			public void changed (ChangeEvent event, Actor actor) {
				game.endgame();
			}
		});
		
		play_again_button.addListener(new ChangeListener() {
			public void changed (ChangeEvent event, Actor actor) {
				// After the game screen is requested, both result sounds are stopped so neither
				// carries into the next round.
				game.gotoGameScreenSpaceWalk();
				
				Sound fail = game.getAssetProvider().getfailSound();
				fail.stop();
				Sound success = game.getAssetProvider().getsucessSound();
				success.stop();
				
			}
		});
		
		share_button.addListener(new ChangeListener() {
			public void changed (ChangeEvent event, Actor actor) {
				String title = game.getCategory(game.getCat());
				String sub_title = game.getSubCategory(game.getCat(), game.getSub());
				String str_current = processScore(game.getCurrentScore(), game.getCat());
				String share_txt = "I scored " + str_current + " in " + title.toUpperCase() + " "
						+ sub_title + ". Can you beat my score @Matching Tiles " + CANVAS_URL;
				ScreenshotFactory.shareScreenshot(game, share_txt, title.toUpperCase() + " " + sub_title);
			}
		});
		
	}
	
	/**
	 * Formats like show but with float division: category 3 turns 2500 into 2.500/s, categories 1,
	 * 2, 4 and 5 give the plain number, and any other category turns 12045 into 12.045 with a
	 * quote.
	 */
	private String processScore(int score, int cat) {
		String str_score;
		if(cat == 3) {
			str_score = String.format("%.03f", (float)score/1000.0f) + "/s";
		} else if(cat == 1 || cat == 2 || cat == 4 || cat == 5) {
			str_score = String.valueOf(score);
		} else {
			
			str_score = String.format("%.03f", (float)score/1000.0f) + "\"";
		}
		return str_score;
	}
	
}
