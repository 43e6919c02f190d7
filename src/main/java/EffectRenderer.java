/*
 * Runs the game's frame loop and all of its scenes. run() turns wall-clock time into ticks at 30
 * per second, latches input and applies any pending mode change with its loading work and entry
 * sound. It then either lets renderState draw and drive an overlay screen, or advances the world
 * with tick() and draws it once with render(). tick() and render() dispatch on the upper 16 bits
 * of mode (loading, play field, world map, title, stage map, champion, ending), while update(),
 * updateWorldMap() and the other scene methods branch further on the full value. Scenes share one
 * layout, one effect and one offscreen buffer; many draws go through addSprite into the sprite
 * list, which renderSprites draws in batches and then empties, and loadStage fills the tiles,
 * heights, spawns and actor rows that the update and draw methods read.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Util3D;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
/**
 * Fields and helpers not declared in this file, such as mode, the actor arrays, addSprite and
 * changeMode, come from the superclass or from GameState statics. run() is the body for the thread
 * this Runnable is given to.
 */
public final class EffectRenderer extends ActorBehavior  implements Runnable {
	/**
	 * Stored by the constructor and read by the help screen in renderState, which appends the
	 * MIDlet-Version application property to the text of help page 4.
	 */
	public MIDlet midlet;	

	/**
	 * Sets up everything the frame loop reads directly: cleared flags, expanded frameData tables,
	 * the shared layout and effect, the offscreen buffer, fonts and the language texts. langIndex
	 * is settled before loadTexts, so the loaded texts match the chosen language.
	 */
	public EffectRenderer(MIDlet midlet) {
		this.midlet = midlet;
		this.setClearColor(GameState.backgroundColor);
		this.setFullScreenMode(true);
		// GameState arrays are static and outlive this object, so every flag is zeroed here rather
		// than relying on their initial values.
		for(int k = 0; k < GameState.flags.length; k++) {
			GameState.flags[k] = 0;
		}
		// short entries refer to another entry: expand them into a copy with shifted first values
		for(int i = 0; i < GameState.frameData.length; i++) {
			int[] entry;
			// Example: an entry {40} at index 45 becomes a full copy of table 40 with shift 45 -
			// 40 = 5, while {40, 2} at any index uses shift 2. Entries of three or more values are
			// full tables and are left untouched.
			if((entry = GameState.frameData[i]) != null && entry.length <= 2) {
				int shift = entry.length >= 2 ? entry[1] : i - entry[0];
				int[] source = GameState.frameData[entry[0]];
				int[] copy = new int[source.length];
				GameState.frameData[i] = copy;
				for(int j = 0; j < source.length; j++) {
					copy[j] = source[j];
				}
				// Offset 0 of each 8-value frame record is the texture slot that renderSprites
				// looks up in spriteTextures. The copy therefore keeps its source's rectangles and
				// anchors but draws them from a texture slot moved by shift.
				for(int j = 0; j < source.length; j += 8) {
					copy[j] += shift;
				}
			}
		}

		// The layout's transform is replaced before every 3D draw (cameraTrans, a per-figure
		// matrix or the identity), so the camera set here is only a starting value.
		GameState.layout = new FigureLayout();
		// Near 10, far 30000 and angle 35 go to FigureLayout.setPerspective. The centre 88,110 is
		// the middle of the 176x220 screen size used throughout, and renderFigure sets it again
		// before each figure.
		GameState.layout.setPerspective(10, 30000, 35);
		GameState.layout.setCenter(88, 110);
		GameState.layout.setAffineTrans(this.cameraTrans);
		
		// One Effect3D serves every 3D call. renderFade, renderTint and renderSprites switch its
		// transparency on and back off around their primitives. renderGroundMarks and renderDecal
		// turn it on and leave it on, and drawTiles, drawRing and drawBeam use whatever state they
		// find.
		GameState.effect = new Effect3D(null, 0, false, null);

		// Mode 0 makes tick() run runLoadingSequence and render() draw drawLoadingBar, so the
		// first frames load resources one step at a time.
		this.changeMode(0);
		// Matches the screen size. Scenes render 3D into this buffer and flush it, then draw 2D
		// text and icons on the screen Graphics on top.
		GameState.offscreen = new OffscreenBuffer(176, 220);
		GameState.offscreen.prepare();
	
		// A missing or broken font resource is only logged; construction continues.
		try {
	
			ActorBehavior.loadFonts(new DataInputStream(this.getClass().getResourceAsStream("/font")));
			
		} catch(Exception e) {
			System.out.println("ex loading fonts image:" + e);
		}
		
		
		this.initLanguage();
		
		// If langIndex is already zero or more at this point, the locale search below is skipped
		// and that language is kept.
		ActorBehavior.langCount = this.detectLanguages();

		if(ActorBehavior.langIndex < 0) {
			if(ActorBehavior.debugLog) {
	            System.out.println("You need choose a language");
	        }
			
			String systemLang = System.getProperty("microedition.locale");

			if (systemLang != null) {
			    ActorBehavior.langIndex = 0;
			    
				// The first langPrefixes entry that the locale string starts with wins, so a
				// locale such as "fr-FR" picks the index of a "fr" prefix if there is one. With no
				// match the index runs up to langCount and is then reset to 0.
				while ((ActorBehavior.langIndex < ActorBehavior.langCount) && (!systemLang.startsWith(ActorBehavior.langPrefixes[ActorBehavior.langIndex]))) {
					ActorBehavior.langIndex++;
				}
				if (ActorBehavior.langIndex >= ActorBehavior.langCount) {
					ActorBehavior.langIndex = 0;
				}
			} else {
			    ActorBehavior.langIndex = 0;
			}
		}
		
		// Loads langTexts for the language settled above; every label drawn later indexes into
		// that array.
		this.loadTexts();
	}
	
	/**
	 * Never returns. The outer do-while restarts the inner loop after any Exception, which is
	 * printed, or any other Throwable, which is kept in errorMessage and changes the soft-key
	 * labels in updateSoftKeys. Each pass of the inner loop is one frame.
	 */
	public final void run() {
		long prevClock = 0L;
		long clock = 0L;
		long now = 0L;
		int prevKeys = 0;
		// Both are created on this thread before the loop; render() binds graphics3d to the screen
		// Graphics at the start of each frame and releases it at the end.
		this.screen = this.createScreen();
		this.graphics3d = new Graphics3D();

		do {
			try {
				while (true) {
					Thread.yield();

					// game ticks of about 33 ms, at most 5 per frame
					prevClock = clock;
					now = System.currentTimeMillis();
					// clock counts thirtieths of a second: at now = 1000 ms clock is 30 and at
					// 1100 ms it is 33, giving frameTicks 3. The Math.max keeps a clock that moves
					// backwards from producing a negative count.
					clock = now * 3L / 100L;
					this.frameTicks = (int) (clock - prevClock);
					this.frameTicks = Math.min(this.frameTicks, 5);
					this.frameTicks = Math.max(this.frameTicks, 0);

					// With no whole tick elapsed the loop only yields and polls again, so nothing
					// is drawn more than 30 times a second.
					if(this.frameTicks < 1) {
						continue;
					}

					// With options bit 0x200 set, each frame advances exactly one tick however much
					// time has passed.
					if((this.options & 0x200) != 0) {
						this.frameTicks = 1;
					}

					System.gc();

					// The pending fields are read and cleared under the object's lock, so a key
					// press or dirty bit recorded between frames is taken into this frame once and
					// then dropped.
					synchronized(this) {
						this.pressedKeys = this.pendingKeys;
						this.dirtyFlags |= this.pendingDirty;
						this.pendingKeys = 0;
						this.pendingDirty = 0;
					}

					// keyRepeatTimer counts ticks for as long as the held-key bitmask stays the
					// same, and drops to 0 on any change.
					this.inputState = this.keysHeld;
					if(prevKeys == this.inputState) {
						this.keyRepeatTimer += this.frameTicks;
						if(this.keyRepeatTimer >= 20 && this.keyRepeatTimer / 2 != (this.keyRepeatTimer - this.frameTicks) / 2) {
						}
					} else {
						this.keyRepeatTimer = 0;
					}
					prevKeys = this.inputState;

					// Masking off bit 0 compares which pair of ticks the counter is in. Going from
					// 5 to 7 compares 4 with 6, so blinkPhase flips; a 5-tick frame that crosses
					// several boundaries still flips it only once.
					if((this.frameCounter & ~1) != ((this.frameCounter + this.frameTicks) & ~1)) {
						this.blinkPhase = !this.blinkPhase;
					}

					// animFrame steps 0, 1, 2 and wraps whenever counter * 3 / 8 changes, about
					// three steps every 8 ticks. drawTiles uses it as the 16-texel column of the
					// tile animation.
					if(this.frameCounter * 3 / 8 != (this.frameCounter + this.frameTicks) * 3 / 8) {
						this.animFrame = (this.animFrame + 1) % 3;
					}

					// A queued sound waits until the cooldown reaches zero, and each start sets
					// it to 5, so several requests in quick succession are spaced at least 5 ticks
					// apart.
					this.soundCooldown = Math.max(this.soundCooldown - this.frameTicks, 0);
					// pendingSound -1 means nothing is queued. currentSound keeps the last sound
					// started, so a later mode change can stop it when isLoopingSound reports that
					// it loops.
					if(this.pendingSound != -1 && this.soundCooldown == 0) {
						this.playMidi(1, this.pendingSound, this.isLoopingSound(this.pendingSound));
						this.currentSound = this.pendingSound;
						this.pendingSound = -1;
						this.soundCooldown = 5;
					}

					// A mode change is applied either with no fade running or exactly at fadeTimer
					// 10, where render draws the fade at full 255 opacity. The switch therefore
					// happens while the screen is covered.
					if(this.mode != this.nextMode && (this.fadeTimer == 10 || this.fadeTimer == 0)) {
						if(this.isLoopingSound(this.currentSound)) {
							this.stopAllSounds();
						}
						// prevMode lets the loading step below act differently depending on which
						// scene the game came from.
						int prevMode = this.mode;
						this.mode = this.nextMode;
						this.modeTimer = 0;
						this.stepIndex = 0;
						this.menuIndex = 0;
						// All eight low dirty bits force a full redraw on the next render: bit 1
						// clears the background, and bits 2 and 4 redraw the HUD strip and the
						// timer.
						this.dirtyFlags |= 255;
						if(this.mode == 65552 || this.mode == 393216) {
							this.checkHighScore();
						}
						// The first switch loads data for the new mode and the second starts its
						// sound. Both run after mode, modeTimer and stepIndex are reset, so the
						// modeTimer = 150 set by startTitle survives and loadStage sees the new
						// stage.
						switch(this.mode) {
						case 65536: 
							this.loadStage();
							break;
						case 131072:
						case 131074:
							// Rounds stage down to a multiple of 7, then adds 1; for example
							// 23 becomes 22.
							this.stage = this.stage - this.stage % 7 + 1;
							// The world map reloads its stage only when arriving from another
							// scene. Moving between its own sub-modes (131072 to 131075) keeps the
							// loaded map.
							if((prevMode & 0xffff0000) != 131072) {
								this.loadStage();
							}
							break;
						case 196608:
							// first is true only when the title is entered from the loading scene
							// (upper bits 0). That keeps modeTimer at 0 and plays the intro; from
							// anywhere else startTitle jumps to the menu at 150.
							this.startTitle((prevMode & 0xffff0000) == 0);
							break;
						case 262144:
							// The stage map loads its backdrop only when coming from the world map
							// or the title; from any other scene the current stage data is kept.
							if((prevMode & 0xffff0000) != 131072 && (prevMode & 0xffff0000) != 196608) {
								break;
							}
							this.loadStage();
							break;
						case 327680:
							this.resetObjects();
							break;
						default:
							break;
						}
						switch(this.mode) {
						case 65537:
							this.resetPlayer();
							this.playSound(10);
							break;

						case 65552:
							this.playSound(12);
							break;

						case 65568:
							this.playSound(11);
							break;

						case 65569:
							// Snaps x and z to the centre of the player's current tile: 700 lies
							// in tile 2 (700 >> 8), giving 2 * 256 + 128 = 640.
							this.player[2] = (this.player[2] >> 8) * 256 + 128;
							this.player[4] = (this.player[4] >> 8) * 256 + 128;
							this.playSound(9);
							break;

						case 65600:
							this.playSound(10);
							break;

						case 65601:
							this.playSound(11);
							break;

						case 65602:
							this.playSound(12);
							break;

						case 65603:
							this.playSound(12);
							break;

						case 131072:
						case 262144:
							this.resetPlayer();
							this.playSound(1);
							break;

						case 196608:
							if(!GameState.demoMode) {
								this.playSound(0);
							}
							break;

						case 327680:
							this.playSound(9);
							break;

						case 393216:
							this.playSound(9);
							break;
						default:
							break;
						}

						System.gc();
					}

					try {
						// renderState returns true when an overlay screen handled this frame. The
						// world is then frozen, but frameCounter still advances, so blinking and
						// animation keep moving under the overlay.
						if(this.renderState(this.screen)) {
							this.frameCounter = (this.frameCounter + this.frameTicks) & 0x7fffffff;
						} else {
							now = System.currentTimeMillis();
							// Runs one tick per elapsed tick. A tick can set frameTicks to 0 (the
							// loading sequence, or tick at fadeTimer 10), and the decrement below
							// then ends this catch-up loop early. An exception from one tick is
							// dropped, so the remaining ticks still run.
							while(this.frameTicks > 0) {
								try {
									this.tick();
								} catch (Exception ee) {
								}
								this.frameTicks--;
							}
							now = System.currentTimeMillis();
							// Only the final state is drawn, once per frame, however many ticks
							// ran.
							this.render(this.screen);
							now = System.currentTimeMillis();
						}
						{
							// Soft-key labels are drawn at y 207 on top of whatever the scene or
							// overlay drew; the right one is right-aligned with a one-pixel
							// margin.
							this.updateSoftKeys();
							if(this.softKeyLeft != null) {
								drawFontText(this.screen, 0, this.softKeyLeft, 0, 207, 0);
							}
							if(this.softKeyRight != null) {
								drawFontText(this.screen, 0, this.softKeyRight, 176 - ActorBehavior.getStringWidth(0, this.softKeyRight) - 1, 207, 0);
							}
						}
					} finally {
						// refreshScreen runs in every case, even after an exception, so each frame
						// is always shown.
						this.refreshScreen();
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			} catch(Throwable throwable) {
				// Throwables that are not Exceptions are not printed. Their text goes into
				// errorMessage, after which updateSoftKeys chooses langTexts[65] on the left and
				// no right label, unless one of its later overrides replaces them.
				this.errorMessage = throwable.toString();
			}
		} while(true);
	}

	/**
	 * One simulation step. While a fade runs, only the fade counts down and the scene's own update
	 * is skipped; otherwise the upper 16 bits of mode pick the scene update. The bookkeeping at
	 * the end (pressedKeys, frameCounter, cooldown) runs in both cases.
	 */
	public final void tick() throws Exception {
		if(this.fadeTimer != 0) {
			this.dirtyFlags |= 255;
			this.fadeTimer--;
			// Reaching 10 zeroes frameTicks, so run stops its catch-up loop after this tick; on
			// the next frame the pending mode change is applied at this midpoint of the fade.
			if(this.fadeTimer == 10) {
				this.frameTicks = 0;
			}
		} else {
			switch(this.mode & 0xffff0000) {
			case 0: 
				this.runLoadingSequence();
				break;

			case 65536:
				this.update();
				break;

			case 131072:
				this.updateWorldMap();
				break;

			case 196608:
				this.updateMenu();
				break;

			case 262144:
				this.updateStageMap();
				break;

			case 327680:
				this.updateChampionScreen();
				break;

			case 393216: 
				this.updateEndingScreen();
				break;

			default:
				break;
			}
		}

		// pressedKeys holds the presses latched for this frame. Clearing it after the first tick
		// keeps run's catch-up ticks from handling the same press again.
		this.pressedKeys = 0;
		// Masking with 0x7fffffff keeps the counter non-negative when it wraps, so the divisions
		// and masks applied to it for animation never see a negative value.
		this.frameCounter = (this.frameCounter + 1) & 0x7fffffff;
		// Game flag 16 (fast forward) makes mode 65538 run a second update per tick.
		if(this.mode == 65538 && this.nextMode == 65538 && (this.gameFlags & 16) != 0) {
			this.update();
		}
		
		// cooldown drops by one per tick and stops at 0.
		if(this.cooldown > 0) {
			this.cooldown--;
		}
	}

	/**
	 * Draws the current scene once. Bit 1 of dirtyFlags clears the screen first. Binding, the
	 * scene, the fade and the release each have their own catch, so a failure in one still lets
	 * the others run and the frame be shown.
	 */
	public final void render(Graphics g) throws Exception {
		if((this.dirtyFlags & 1) != 0) {
			g.setColor(GameState.backgroundColor);
			this.fillRect(g, 0, 0, 176, 220);
		}

		try {
			this.graphics3d.bind(g);
		} catch (Exception e) {
		}
		try {
			// Same upper-16-bit dispatch as tick(); an exception while drawing a scene is reduced
			// to a log line naming the mode group.
			switch(this.mode & 0xffff0000) {
				case 0:
					this.drawLoadingBar(g);
					break;
				case 65536:
					this.drawPlayField( g);
					break;
				case 131072:
					this.drawWorldMap( g);
					break;
				case 196608:
					this.drawTitle( g);
					break;
				case 262144:
					this.drawStageMap( g);
					break;
				case 327680:
					this.drawChampionScreen( g);
					break;
				case 393216:
					this.drawEndingScreen(g);
					break;
				default:
					break;
				}
		} catch (Exception e) {
			System.out.println("ex render mode: " + (this.mode & 0xffff0000));
		}

		try {
			if(this.fadeTimer != 0) {
				this.setProjection(this.graphics3d, 0, 0, 176, 220, this.zoom); 
				this.setTintLevel(this.graphics3d, 4096);
				// Opacity peaks at fadeTimer 10: 10 gives 255, 5 and 15 give 255 - 127 = 128, and
				// 0 or 20 give 0.
				this.renderFade(this.graphics3d, 255 - Math.abs(this.fadeTimer - 10) * 255 / 10);
			}
		} catch(Exception e) {
		}


		// Cleared after drawing, so bits requested during this frame's update apply to this render
		// only.
		this.dirtyFlags = 0;
		try {
			this.graphics3d.release(g);
		} catch(Exception e) {
		}
	}

	/**
	 * Chooses the two soft-key labels from screenId, mode and fade state and, during play, from
	 * what the player can do right now. The right label is decided first, then the left, then the
	 * screen- and mode-specific overrides, so later assignments win.
	 */
	public final void updateSoftKeys() {
		String leftKey = null;
		String rightKey = null;
		if(this.errorMessage != null) {
			rightKey = null;
		} else if(!(this.screenId != 11 && this.screenId != 12 && this.screenId != 7)) {
			rightKey = null;
		} else if(this.screenId != 0) {
			rightKey = ActorBehavior.langTexts[62];
		} else if(this.fadeTimer == 0 && (this.mode & 0xffff0000) != 0) {
			if((this.mode & 0xffff0000) == 196608) {
				rightKey = ActorBehavior.langTexts[64];
			} else if(this.mode == 65538) {
				rightKey = ActorBehavior.langTexts[63];
			}
		} else {
			rightKey = null;
		}
		if(this.errorMessage != null) {
			leftKey = ActorBehavior.langTexts[65];
		} else if(this.screenId == 8) {
			leftKey = ActorBehavior.langTexts[66];
		} else if(this.screenId != 1 && this.screenId != 6 && this.screenId != 11 && this.screenId != 12 && this.screenId != 4 && this.screenId != 5 && this.screenId != 10) {
			if(this.screenId != 0) {
				leftKey = null;
			} else if(this.fadeTimer != 0) {
				leftKey = null;
			} else if(this.mode == 196608 || this.mode == 65569 || this.mode == 65604 && this.modeTimer >= 30 || this.mode == 65552 && this.modeTimer >= 90 || this.mode == 327680 || this.mode == 393216 || this.mode == 131072 || this.mode == 262144) {
				leftKey = ActorBehavior.langTexts[65];
			} else if((this.mode == 65537 || this.mode == 65600) && this.modeTimer < 90) {
				// During the first 90 ticks of a round intro both labels are cleared, which also
				// drops the right label chosen above.
				rightKey = leftKey = null;
			} else if(this.mode == 65538) {
				// player[0] -1 means there is no player actor. In battle play the left key then
				// offers the fast-forward toggle, labelled by whether game flag 16 is set.
				if(this.player[0] == -1) {
					if(this.gameMode == 1 && this.nextMode == 65538) {
						if((this.gameFlags & 16) != 0) {
							leftKey = ActorBehavior.langTexts[67];
						} else {
							leftKey = ActorBehavior.langTexts[68];
						}
					} else {
						leftKey = null;
					}
				} else if(this.player[9] != 0 && this.player[9] != 1 && this.player[9] != 10) {
					leftKey = null;
				} else if(this.player[16] != -1 && this.player[9] != 10) {
					leftKey = ActorBehavior.langTexts[60];
				} else {
					// The scan sets up to three flags from live bombs. The checks afterwards run
					// in the order slide, lift, detonate, so a sliding bomb owned by the player
					// takes priority.
					boolean canLift = false;
					boolean canDetonate = false;
					boolean canStopSliding = false;
					for(int i = 0; i < this.bombs.length; i++) {
						int[] bomb;
						if((bomb = this.bombs[i])[0] == -1) {
						} else {
							// Lift needs power bit 4 in player[20] and a visible bomb (bit 1 of
							// bomb[1]) on the player's tile, with x and z compared in 256-unit
							// cells and the heights within 256 of each other.
							if(((this.player[20] & 4) != 0) && (bomb[1] & 1) != 0 && bomb[2] >> 8 == this.player[2] >> 8 && bomb[4] >> 8 == this.player[4] >> 8 && Math.abs(bomb[3] - this.player[3]) <= 256) {
								canLift = true;
							}
							// Detonate needs a bomb of kind 1 that is visible, has bit 8 of
							// bomb[1] clear, and whose owner field bomb[13] equals the player's
							// id.
							if(bomb[0] == 1 && (bomb[1] & 1) != 0 && (bomb[1] & 8) == 0 && bomb[13] == this.player[0]) {
								canDetonate = true;
							}
							if(bomb[9] == 20 && bomb[13] == this.player[0]) {
								canStopSliding = true;
							}
						}
					}

					if(canStopSliding) {
						leftKey = ActorBehavior.langTexts[61];
					} else if(canLift && this.player[9] != 10) {
						leftKey = ActorBehavior.langTexts[59];
					} else if(canDetonate) {
						leftKey = ActorBehavior.langTexts[58];
					}
				}
			}
		} else {
			leftKey = ActorBehavior.langTexts[65];
		}
		// These overrides apply in order; demoMode comes last and clears both labels whatever was
		// chosen before.
		if(this.screenId == 2) {
			leftKey = ActorBehavior.langTexts[70];
			if(GameState.isInGame) {
				rightKey = null;
			} else {
				rightKey = ActorBehavior.langTexts[62];
			}
		}
		if(this.screenId == 13) {
			leftKey = ActorBehavior.langTexts[70];
			rightKey = null;
		}
		if(this.screenId == 4) {
			leftKey = ActorBehavior.langTexts[65];
			rightKey = ActorBehavior.langTexts[62];
		}
		if(this.screenId == 10) {
			leftKey = ActorBehavior.langTexts[65];
			rightKey = null;
		}
		if(this.screenId == 5) {
			leftKey = ActorBehavior.langTexts[70];
			rightKey = null;
		}
		if(this.mode == 131072) {
			leftKey = ActorBehavior.langTexts[70];
			rightKey = null;
		}
		if(this.mode == 65552) {
			leftKey = ActorBehavior.langTexts[17];
			rightKey = ActorBehavior.langTexts[18];
		}
		if(GameState.demoMode) {
			leftKey = null;
			rightKey = null;
		}
		// The fields are compared by reference and take the new labels; run() draws whatever they
		// hold after this call.
		if(this.softKeyLeft != leftKey)
			this.softKeyLeft = leftKey;
		if(this.softKeyRight != rightKey)
			this.softKeyRight = rightKey;
	}

	/**
	 * Splits the constant on newlines and requires its first piece to parse as an int. With the
	 * constant shown it does, so options are saved and true is returned. A parse failure throws an
	 * exception carrying the text, which run's per-tick catch discards.
	 */
	public final boolean checkVersion() throws Exception {
		String string = "20051207";
		String strings[] = this.splitString(string, '\n');
		try {
			Integer.parseInt(strings[0]);
		} catch(Exception exception) {
			throw new Exception(new StringBuffer().append("?T?[?o\u201a\u00a9\u201a\u00e7\u201a\u011a?X?V\u201c\u00fa\u2022t\u201a\u015e\u2022s?\u0142\u201a\u0139\u201a\u00b7?B\n[ ").append(string).append(" ]").toString());
		}
		this.saveOptions();
		return true;
	}

	/**
	 * With the constant "0", highScore becomes 0; options are then saved.
	 */
	public final void loadConfig() throws Exception {
		String string = "0";
		this.highScore = Integer.parseInt(this.splitString(string,'\n')[0]);
		this.saveOptions();
	}

	/**
	 * Advances one loading step per call. Setting frameTicks to 0 makes run stop its catch-up loop
	 * after this tick, so each step gets its own frame and drawLoadingBar can show progress
	 * between steps.
	 */
	public final void runLoadingSequence() throws Exception {
		
		this.frameTicks = 0;
		if(this.stepIndex == 0) {
			this.stepIndex++;
			return;
		}

		// Step 1: when loadOptions reports false, the sequence goes on to step 2 (loadConfig).
		// When it reports true, step 2 is skipped and the texts are reloaded after the options
		// load.
		if(this.stepIndex == 1) {
			if(!this.loadOptions()) {
				this.stepIndex++;
				return;
			} else {
				this.stepIndex += 2;
				this.loadTexts();
				return;
			}
		}
		if(this.stepIndex == 2) {
			this.loadConfig();
			this.stepIndex++;
			return;
		}
		if(this.stepIndex == 3) {
			this.stepIndex++;
			return;
		}
		
		// Step 4: a false result from checkVersion switches to screen 11 and leaves stepIndex at
		// 4.
		if(this.stepIndex == 4) {
			if(!this.checkVersion())
			{
				this.setState(11);
				return;
			} else {
				this.stepIndex++;
				return;
			}
		}
		
		if(this.stepIndex == 5) {
			// When saveFlag is -1 or -2, step 6 is skipped.
			if(this.saveFlag == -1 || this.saveFlag == -2) {
				this.stepIndex += 2;
				return;
			} else {
				this.stepIndex++;
				return;
			}
		}
		
		// Step 6 sets saveFlag to -1, one of the values step 5 checks, and saves. modeTimer is
		// reset because step 7 counts its sub-steps with it.
		if(this.stepIndex == 6) {
			this.saveFlag = -1;
			this.saveOptions();
			this.modeTimer = 0;
			this.stepIndex++;
			return;
		}
		
		// Step 7 spreads the heavy loading over several ticks by modeTimer: tick 1 decodes the
		// images and tick 2 loads actor resources and the bomber texture. Ticks 0 and 3 do
		// nothing, and from tick 4 the game is reset and the title requested.
		if(this.stepIndex == 7) {

			if(this.modeTimer == 0) {
				
			} else if(this.modeTimer == 1) {					
				// Format: a leading short that is skipped, then for each of images.length images a
				// short byte length and that many bytes of encoded image data. The count comes
				// from the array, not from the file.
				DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/png.bin"));

				in.readShort();
				for(int i = 0; i < this.images.length; i++) {
					System.gc();
					// Lengths are read as signed shorts. An image that fails to decode is logged
					// by its resource path, and the rest still load.
					byte[] data = new byte[in.readShort()];
	
					try {
						in.readFully(data);
	
						this.images[i] = Image.createImage(data, 0, data.length);
					} catch(Exception e) {
						System.out.println("ex loading image: " + this.getResourcePath(200 + i));
					}
				}
				in.close();
			} else if(this.modeTimer == 2) {

				this.loadActorResources( 0 );
				this.loadActorResources( 1 );
				this.loadActorResources( 3 );
				
				
				this.loadTexture("bomber1.bin", 7);
			} else if(this.modeTimer == 3) {
				
	
			} else {
				this.resetGame(true);
				this.changeMode(196608);
				GameState.resetCounter = 0;
			}
			
			this.modeTimer++;
		}
	}
	
	/**
	 * Draws three rows of orange 2x2 dots during steps 6 and 7, whose right end grows with
	 * modeTimer. modeTimer 5 draws nothing, which also keeps 5 - modeTimer from being 0 in the
	 * division below.
	 */
	public final void drawLoadingBar(Graphics g) {
		if(this.modeTimer == 5) {
		} else if(this.stepIndex == 6 || this.stepIndex == 7) {
	
			for(int row = 0; row < 3; row++) {
				int y = 169 + row * 5;
	
				// The right limit is 176 / (5 - modeTimer) - 12: modeTimer 0 gives 23 (dots at x
				// 12 and 18), 1 gives 32, 2 gives 46, 3 gives 76 and 4 gives 164.
				for(int x = 12; x < 176 / (5 - this.modeTimer) - 12; x += 6) {
					g.setColor(0xff, 0x80, 0x40);
					this.fillRect(g, x, y, 2, 2);
				}
			}
	
		}
	}

	/**
	 * Loads a stage as the title backdrop and places the camera over its centre. A loading failure
	 * is ignored, so the title still runs.
	 */
	public final void startTitle(boolean first) throws Exception {
		// If randomInt(3) gives 0, 1 or 2, the backdrop is stage 8, 15 or 22, slot 1 of pages 1 to
		// 3.
		this.stage = (randomInt(3) + 1) * 7 + 1;
		try {
			this.loadStage();
		} catch (Exception e) {
		}
		// mapWidth * 128 is half the map's width in world units (256 per tile), so the camera
		// looks at the middle of the map from height 1024.
		this.camX = this.mapWidth * 128;
		this.camY = 1024;
		this.camZ = this.mapHeight * 128;
		

		// Returning to the title from another scene skips the intro: modeTimer 150 is where
		// updateMenu and drawTitle start the menu.
		if(!first) {
			this.modeTimer = 150;
		}
		this.menuIndex = 0;
		// With gameMode 1 the cursor starts on entry 2, the entry that starts a battle in
		// updateMenu.
		if(this.gameMode == 1) {
			this.menuIndex = 2;
		}
	}

	/**
	 * Drives the title: while modeTimer is below 150 it plays the star-burst intro, and from 150
	 * on it runs the five-entry menu. A start request (startRequested with GameState.ready)
	 * bypasses both and starts play at a stage derived from timeDigits.
	 */
	public final void updateMenu() throws Exception {
		
		if(this.startRequested && GameState.ready) {
			this.gameMode = 0;
			// Two digits form a number; values outside 10 to 30 become 11, and subtracting 3 gives
			// the stage.
			int i = GameState.timeDigits[0] * 10 + GameState.timeDigits[1];
			if(i < 10 || i > 30) {
				i = 11;	
			}
			i -= 3;
			// Example: digits 2 and 5 give 25 and stage 22; digits 0 and 5 give 5, which becomes
			// 11 and stage 8.
			this.stage = i;
			this.changeMode(65536);
			this.setState(0);
			this.inMenu = false;
			GameState.isInGame = true;
			this.toggleCameraOffset();
			this.toggleCameraOffset();
			this.resetTimers();
		}
		this.modeTimer++;
		// Key bit 0x400000 opens screen 13, the quit confirmation that renderState draws with
		// drawMenu.
		if((this.pressedKeys & 0x400000) != 0) {
			this.setState(13);
			return;
		}
		
		if(this.modeTimer < 150) {
			// The star bursts start at modeTimer 45 and move one point pair every 2 ticks.
			int star = (this.modeTimer - 45) / 2;
			if(star >= 0 && star*2 < GameState.starPoints.length) {
				int cx = (GameState.starPoints[star*2]-5)*256;
				int cz = (GameState.starPoints[star*2+1]-3)*256;
				// A sound is queued at the burst position on every 8th tick after 45, that is, on
				// every fourth star pair.
				if(((this.modeTimer - 45) & 7)==0) this.queueSoundAt(16, camX + cx, camY, camZ + cz);
				// Effect type 1 is spawned near the star with up to ±256 of jitter on x and z, a
				// random height up to 512, a small sideways speed and an upward speed of 128 to
				// 191.
				this.spawnEffect(
						cx + randomInt(512) - 256,
						randomInt(512),
						cz + randomInt(512) - 256,
						randomInt(64) - 32,
						randomInt(64) + 128,
						randomInt(64) - 32,
						1);
			}
			this.updateEffects();


			// The confirm keys skip the rest of the intro and go straight to the menu.
			if((this.pressedKeys & 0x00300020) != 0) {
				this.modeTimer = 150;
				this.playSound(0);
				GameState.demoMode = false;
			}
		} else {
				
			if(this.modeTimer == 150) {
				GameState.demoMode = false;
				this.playSound(0);
			}
				
			if((this.pressedKeys & 0x00050050) != 0) {
				// Adding 5 keeps the remainder positive: from entry 0 a left press gives (0 + 5 -
				// 1) % 5 = 4. Dirty bit 0x1000 or 0x2000 makes drawTitle draw the matching arrow
				// enlarged.
				this.menuIndex = (this.menuIndex+5 + (((this.pressedKeys & 0x00010010) != 0) ? -1 : 1)) % 5;
				this.dirtyFlags |= ((this.pressedKeys & 0x00010010) != 0) ? 4096 : 8192;
			}
			
			if((this.pressedKeys & 0x00300020) != 0) {			
				// Entry 0 starts story play, 1 opens screen 10 (load), 2 the battle settings
				// (screen 8), 3 the pause menu (screen 2) and 4 the help pages (screen 3).
				switch(this.menuIndex) {
				case 0:
					this.gameMode = 0;
					this.resetGame(true);
					this.resetPlayer();
					this.changeMode(65536);
					return;
				case 1:

					this.gameMode = 0;
					this.setState(10);
					return;

				case 2:
					this.gameMode = 1;
					this.setState(8);
					return;

				case 3:
					this.setState(2);
					this.inMenu = true;
					return;

				case 4:
					this.setState(3);
					GameState.scrollOffset  = 0;
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * 绘制标题画面。
	 * @param g 用于渲染画面的标准Graphics对象
	 */
	public final void drawTitle(Graphics g) {
		// Draws the title in phases by modeTimer. Before 120 the camera flies in over star
		// sprites; from 120 it orbits the backdrop stage with images[1] drawn on top; from 150 the
		// menu text is overlaid unless the pause menu is open. zoomScale only takes effect between
		// 90 and 150.
		int zoomScale = 4096;
		// 在105到135帧之间缩放系数变化
		if (modeTimer > 105 && modeTimer < 135) {
			// The zoom factor peaks at frame 120. There (15 - 0) * 2 / 15 adds 8192, so zoomScale =
			// 12288. At frames 106 and 134 it adds only 4096 * 1 * 2 / 15 = 546. Outside 105..135
			// it stays 4096.
			zoomScale += 4096 * (15 - Math.abs(120 - modeTimer)) * 2 / 15;
		}

		if (modeTimer < 120) {
			cameraMode = 0;
			// Camera path for the fly-in: at modeTimer 0 the angles are 0 and 90 at distance 7680;
			// at 119 they are -89 and 1 at distance 7680 - 6346 = 1334.
			setCameraTransform(0, 0, 0,
					0 - modeTimer * 90 / 120,
					90 - modeTimer * 90 / 120,
					7680 - modeTimer * 6400 / 120);
		}
		else {
			cameraMode = 1;
			setCameraTransform(camX, camY, camZ, frameCounter/2, 40, 4096);
		}
		// 绘制背景
		setProjection(offscreen, 0, 0, 176, 220, modeTimer >= 90 && modeTimer < 150
				? zoom * 4096 / zoomScale
				: zoom);
		clearBuffer(offscreen);
		setSunLight(offscreen, 4096);
		if (modeTimer < 120) {
			int sx,sz;
			for (int i = 0; i < starPoints.length; i+=2) {
				// Java division truncates toward zero, so a numerator of -1 also gives d = 0. d
				// then runs from 0 to 5 over 12 ticks, and the burst frame is drawn until d
				// reaches 6.
				int d = (modeTimer - i - 45) / 2;
				sx = (starPoints[i]-5)*256;
				sz = (starPoints[i+1]-3)*256;
				if (d < 0) {
					// Before its burst, each star loops through 4 idle frames selected by frameCounter.
					addSprite(sx, 0, sz, 0, 0, -128, 23, frameCounter*4/30&3, 0, 4096, 4096, 0);
				}
				else if (d < 6) {
					// During its burst a star is drawn from table 30 at frame d, with blend 1 and
					// at triple scale (12288).
					addSprite(sx, 0, sz, 0, 0, -128, 30, d, 1, 12288, 12288, 0);
				}
			}
			drawEffects(offscreen);
		}
		if (modeTimer >= 120) {
			// figures[13] is the stage model that loadStage loads; without it the orbit phase
			// shows only tiles and objects.
			if (figures[13] != null) {
				renderFigure(offscreen, 0, 0, 0, 0, 0, 0, 4096, 4096, 4096, 13, 0, 0);
			}
			drawTiles(offscreen);
			renderObjects(offscreen);
		}
		renderSprites(offscreen);
		// The 3D pass is complete here; everything after it draws 2D on g over the flushed buffer.
		offscreen.flush();
		setClipRect(g, 0, 0, 176, 220);
		if (modeTimer >= 120) {
			g.drawImage(images[1], 0, 0, 0);
		}

		if (modeTimer >= 150 && ! inMenu) {
			int width = getStringWidth(0, langTexts[24 + menuIndex]);
			drawFontText(g, 0, langTexts[24 + menuIndex], (176-width)/2, 96, 0);

			// 标志位被置上时图标放大显示
			int scale;
			// 4096 + 512 draws the arrow one eighth larger after a press. The bits are cleared
			// right after drawing, so the enlargement lasts one frame.
			scale = (dirtyFlags & 0x1000) != 0 ? 4096+512 : 4096;
			drawFrame(g, 11, 99, scale, scale, 6, 1);
			scale = (dirtyFlags & 0x2000) != 0 ? 4096+512 : 4096;
			drawFrame(g, 154, 99, scale, scale, 6, 3);
			dirtyFlags &= ~0x3000;

			drawFontText(g, 0, langTexts[21], 22, 117, 0);
			drawNumber(g, 117, 117, 0, highScore, 6);

			// 计算已完成关卡的百分比
			int clearedCount = 0;
			// Stages 7 to 27 are the 21 counted; 7 cleared shows 7 * 100 / 21 = 33%.
			for (int i = 7; i < 28; i++) {
				clearedCount += cleared[i] ? 1 : 0;
			}
			drawFontText(g, 0, langTexts[19], 22, 129, 0);
			String percentText = Integer.toString(clearedCount*100/21) + "%";
			drawFontText(g, 0, percentText, 165-getStringWidth(0, percentText), 129, 0);
		}
	}

	/**
	 * World-map sub-modes: 131072 waits for a direction or confirm, 131073 moves to another page
	 * over 20 ticks, 131074 plays the unlock of the next page, and 131075 enters the current page
	 * over 20 ticks.
	 */
	public final void updateWorldMap() {
		switch (mode) {
		case 131072:
			for (int i = 0; i < 4; i++) {
				// stage packs page * 7 + slot. Here stage / 7 is the page and links is indexed
				// by page.
				int page = stage / 7;
				// directionKeys[i] pairs with links[page][i]. A link of -1 means there is no page
				// that way, and the move is made only if the target page's first slot (page * 7 +
				// 1) was visited.
				if ((pressedKeys & directionKeys[i]) != 0 && links[page][i] != -1) {
					nextStage = links[page][i] * 7 + 1;
					if (visited[nextStage]) {
						changeMode(131073);
					}
				}
			}
			if ((pressedKeys & 0x700020) != 0) {
				changeMode(131075);
				return; // change stage
			}
			break;
		case 131073:
			modeTimer++;
			// After 20 ticks the stage becomes nextStage and the map returns to 131072. The
			// mode-change code in run then rounds stage to slot 1 and, because the previous mode
			// was in the same group, does not reload.
			if (modeTimer == 20) {
				stage = nextStage;
				changeMode(131072);
				return; // change stage
			}
			break;
		case 131074:
			int pageStart = stage - stage%7 + 1;
			visited[pageStart] = true;
			// Example: after stage 7 (page 1), pageStart is 8 and unlockStage is 15, slot 1 of
			// page 2; after stage 14 (page 2), pageStart is 15 and unlockStage is 29.
			int unlockStage = pageStart + (stage/7 == 1 ? 7 : 14);
			if (visited[unlockStage]) {
				changeMode(131072);
				return;
			}
			modeTimer++;
			if (modeTimer == 20) {
				// At tick 20 the unlock is recorded: unlockStage becomes visited and the slot 7
				// after it is marked unvisited.
				visited[unlockStage] = true;
				visited[unlockStage + 7] = false;
			}
			break;
		case 131075:
			modeTimer++;
			if (modeTimer == 20) {
				// Entering a page resets stage to its slot 1. If slots 2 and 3 are both unvisited,
				// play starts at once; otherwise the stage map opens.
				stage = stage - stage%7 + 1;
				nextStage = stage;
				if (visited[stage + 1] == false &&
						visited[stage + 2] == false) {
					changeMode(65536);
				}
				else {
					changeMode(262144);
				}
			}
			break;
		}
	}

	/**
	 * 绘制第一层地图。
	 * @param g 标准的图形对象。
	 */
	public final void drawWorldMap(Graphics g) {
		// Draws the world map: a 3D backdrop of the current stage in the area below the 38-pixel
		// HUD. On top, in 2D, come the roads between page nodes, the node markers, the bouncing
		// player marker, the direction arrows, the page label and the HUD.
		if (tiles != null) {
			cameraMode = 1;
			camX = mapWidth * 128;
			camY = 0;
			camZ = mapHeight * 128;
			setCameraTransform(camX, camY, camZ, frameCounter / 2, 55, 6144);
			setProjection(offscreen, 0, 38, 176, 182, zoom);
			clearBuffer(offscreen);
			setSunLight(offscreen, 4096);
			if (figures[13] != null) {
				renderFigure(offscreen, 0, 0, 0, 0, 0, 0, 4096, 4096, 4096, 13, 0, 0);
			}
			else {
				renderFloor(offscreen, false);
			}
			drawTiles(offscreen);
			renderObjects(offscreen);
			int i;
			for (i = 0; i < gimmicks.length; i++) {
				drawEffect(offscreen, gimmicks[i]);
			}
			setViewLight(offscreen, 4096);
			for (i = 0; i < goals.length; i++) {
				drawPulse(offscreen, goals[i]);
			}
			renderSprites(offscreen);
			offscreen.flush();

			offscreen.release(g);
		}

		// 绘制第一层的道路
		int[] p0, p1;
		int curLv, nxLv, p0stage, p1stage;
		// routeA holds pairs of page indexes. curLv 20 draws the whole road. A road appears only
		// once the first slots of both its pages are visited, except the one being unlocked, which
		// grows with modeTimer.
		for (int i = 0; i < routeA.length; i++) {
			curLv = 20;
			// nxLv repeats the unlockStage computation from updateWorldMap. The road whose start is that
			// slot, or the slot 7 after it, is the one animated.
			nxLv = (stage-stage%7) + 1 + (stage/7 == 1 ? 7 : 14);
			p0stage = routeA[i][0] * 7 + 1;
			p1stage = routeA[i][1] * 7 + 1;
			// 新开通的道路按timer逐步画出
			if (mode == 131074 &&
					(p0stage == nxLv || p0stage == nxLv + 7) &&
					visited[p0stage] == false && visited[p1stage]) {
				curLv = modeTimer;
			}
			else if (visited[p0stage] == false || visited[p1stage] == false) {
				continue;
			}
			p0 = nodes[routeA[i][0]];
			p1 = nodes[routeA[i][1]];
			int dx = p1[0] - p0[0];
			int dy = p1[1] - p0[1];
			int ln = Util3D.sqrt(dx * dx + dy * dy);
			// e is the number of 8-pixel dot positions along the road. Dots run from position 3 to
			// e - 3, and only up to e * curLv / 20. Example: a road 80 pixels long has e = 10 and
			// at full length draws positions 3 to 7.
			for (int j = 3, e = ln / 8; j < e * curLv / 20 && j <= e - 3; j += 1) {
				// Only x is interpolated along the road; y stays at the first node's row plus 6.
				drawFrameOffset(g,6 + (p0[0] * (e - j) + p1[0] * j) / e,
				             p0[1] + 6,
				             3, 0);
			}
		}
		// 绘制第一层的标点
		for (int i = 1; i < nodes.length; i++) {
			// While a page is being entered (131075), the current node marker is left out here and
			// drawn moving at the end of this method.
			if (mode == 131075 && (i == stage / 7)) {
				continue;
			}
			drawFrameOffset(g, nodes[i][0], nodes[i][1], 8, i);
		}
		// 绘制主角
		p0 = nodes[stage / 7];
		// arcval advances 256 per tick, so the sine bounce repeats every 16 ticks. The marker
		// rises up to 8 pixels, and its width and height trade up to a quarter of 4096 in opposite
		// directions.
		int arcval = frameCounter * 256;
		curLv = p0[0];
		nxLv = p0[1];
		// 过渡状态则绘制节点插值
		if (mode == 131073) {
			p1 = nodes[nextStage / 7];
			int i = modeTimer;
			int k = 20 - i;
			// This is a linear blend over the same 20 ticks that state 131073 counts before it
			// commits stage = nextStage.
			curLv = (p0[0] * k + p1[0] * i) / 20;
			nxLv = (p0[1] * k + p1[1] * i) / 20;
		}
		// 绘制4个方向指示
		if (mode == 131072 && (frameCounter & 8) == 0) {
			for (int i = 0; i < 4; i++) {
				int page = stage / 7;
				if (links[page][i] == -1 || ! visited[links[page][i] * 7 + 1]) {
					continue;
				}
				// Up and down arrows (directions[i][0] == 0) are shifted 9 pixels toward the side
				// where the target node lies; left and right arrows are not shifted.
				drawFrame(g, curLv + directions[i][0] * 18 +
				                (directions[i][0] != 0 ? 0 : nodes[page][0] < nodes[links[page][i]][0]
				                    ? 9 : -9),
				                nxLv + directions[i][1] * 18,
				                4096, 4096, 6, i);
			}
		}
		drawFrame(g, curLv, nxLv - 12 + (Util3D.sin(arcval) * 8 >> 12),
				4096 + Util3D.sin(arcval)/4, 4096 - Util3D.sin(arcval)/4, 2, 0);
		// 底部文字
		String pageText = langTexts[9] + " " + Integer.toString(stage/7);
		drawFontText(g, 0, pageText, (176 - getStringWidth(0, pageText)) / 2, 169, 0);

		if (mode == 131075) {
			int page = stage / 7;
			int ch = modeTimer;
			int p0x = nodes[2][0];
			int p0y = 36;
			// The page marker slides toward x = nodes[2][0], y = 36 over the 20 ticks of 131075.
			int dx = (p0x - nodes[page][0]) * ch / 20;
			int dy = (p0y - nodes[page][1]) * ch / 20;
			drawFrameOffset(g, nodes[page][0] + dx, nodes[page][1] + dy, 8, page);
		}
		// dirtyFlags is overwritten here rather than OR-ed, so any bits set earlier are discarded.
		dirtyFlags = 0x0002;
		drawHud(g);
	}

	/**
	 * 绘制第二层地图。
	 * @param g 标准的Graphics对象。
	 */
	public final void drawStageMap(Graphics g) {
		// Same layout as drawWorldMap one level down: slots 0 to 6 of the current page at nodesB,
		// roads from routeB, and the player marker and arrows from moveTable. The 3D backdrop is
		// covered by renderTint with colour 64 before the flush.
		if (tiles != null) {
			setCameraTransform(camX, camY, camZ, viewPitch, viewYaw, viewRange);
			setProjection(offscreen, 0, 38, 176, 182, zoom);
			clearBuffer(offscreen);
			setSunLight(offscreen, 4096);
			if (figures[13] != null) {
				renderFigure(offscreen, 0, 0, 0, 0, 0, 0, 4096, 4096, 4096, 13, 0, 0);
			}
			else {
				renderFloor(offscreen, false);
			}
			drawTiles(offscreen);
			renderObjects(offscreen);
			int i;
			for (i = 0; i < gimmicks.length; i++) {
				drawEffect(offscreen, gimmicks[i]);
			}
			setViewLight(offscreen, 4096);
			for (i = 0; i < goals.length; i++) {
				drawPulse(offscreen, goals[i]);
			}
			renderSprites(offscreen);
			renderTint(offscreen, 64);
			offscreen.flush();
		}

		int[] p0, p1;
		int curLv, nxLv;
		int page;
		for (int i = 0; i < routeB.length; i++) {
			curLv = 20;
			// page is the page's base stage (a multiple of 7), so page + slot is the stage number
			// of a slot.
			page = stage - stage%7;
			// 新开通的道路按timer逐步画出
			if (mode == 262146 &&
					((nextStage == page + routeB[i][1] && visited[page + routeB[i][1]] == false &&
					  visited[page + routeB[i][0]]) ||
					 (nextStage == page + routeB[i][0] && visited[page + routeB[i][0]] == false &&
					  visited[page + routeB[i][1]]))) {
				// During 262146, the road whose end at nextStage is still unvisited while its
				// other end is visited grows with modeTimer.
				curLv = modeTimer;
			}
			else if (routeB[i][0] != 7 && routeB[i][1] != 7 &&
					 (visited[page + routeB[i][0]] == false ||
					  visited[page + routeB[i][1]] == false)) {
				continue;
			}
			// A road with slot 7 at either end is never skipped by the visited test above, so
			// nodesB needs an entry at index 7.
			p0 = nodesB[routeB[i][0]];
			p1 = nodesB[routeB[i][1]];
			int dx = p1[0] - p0[0];
			int dy = p1[1] - p0[1];
			int ln = Util3D.sqrt(dx * dx + dy * dy);
			// Unlike the world map, both coordinates are interpolated here, and dots start at
			// position 1 and run up to e * curLv / 20.
			for (int j = 1, e = ln / 8; j < e*curLv/20; j += 1) {
				drawFrameOffset(g,(p0[0] * (e - j) + p1[0] * j) / e,
				             (p0[1] * (e - j) + p1[1] * j) / e,
				             3, 0);
			}
		}

		// Slot markers use frame 2 for cleared stages and frame 1 otherwise.
		for (int i = 0; i < 7; i++) {
			drawFrameOffset(g, nodesB[i][0], nodesB[i][1], 3,
					cleared[stage - stage%7 + i] ? 2 : 1);
		}
		// 绘制主角
		p0 = nodesB[stage % 7];
		int arcval = frameCounter * 256;
		curLv = p0[0];
		nxLv = p0[1];
		// 过渡状态则绘制节点插值
		if (mode == 262145) {
			// nextStage minus the page base gives the destination slot within nodesB.
			p1 = nodesB[nextStage - (stage - stage%7)];
			// page is reused here as the 0 to 20 progress of the 262145 move.
			page = modeTimer;
			int k = 20 - page;
			curLv = (p0[0] * k + p1[0] * page) / 20;
			nxLv = (p0[1] * k + p1[1] * page) / 20;
		}
		if (mode == 262144 && (frameCounter & 8) == 0) {
			for (int i = 0; i < 4; i++) {
				int slot = stage % 7;
				// moveTable[slot][i] gives the slot reached in direction i, or -1. Slot 7 is shown
				// without the visited check; other targets need their stage visited.
				if (moveTable[slot][i] == -1 ||
				    (moveTable[slot][i] != 7 &&
				     visited[stage - slot + moveTable[slot][i]] == false)) {
					continue;
				}
				drawFrame(g, curLv + directions[i][0] * 18 +
				                (directions[i][0] != 0 ? 0 : nodesB[slot][0] < nodesB[moveTable[slot][i]][0]
				                	 ? 9 : -9),
				                nxLv + directions[i][1] * 18,
				                4096, 4096, 6, i);
			}
		}
		drawFrame(g, curLv, nxLv - 12 + (Util3D.sin(arcval) * 8 >> 12),
				4096 + Util3D.sin(arcval)/4, 4096 - Util3D.sin(arcval)/4, 2, 0);
		// Slot 0 shows the page label plus langTexts[10] on a second line; other slots show
		// page-slot, e.g. stage 16 gives 2-2.
		if (stage % 7 == 0) {
			String pageText = langTexts[9] + " " + Integer.toString(stage/7);
			drawFontText(g, 0, pageText, (176 - getStringWidth(0, pageText)) / 2, 169, 0);
			int tagWidth = getStringWidth(0, langTexts[10]);
			drawFontText(g, 0, langTexts[10], (176 - tagWidth) / 2, 143, 0);
		}
		else {
			String pageText = langTexts[9] + " " + Integer.toString(stage/7)+"-"+
											 Integer.toString(stage % 7);
			drawFontText(g, 0, pageText, (176 - getStringWidth(0, pageText)) / 2, 169, 0);
		}
		dirtyFlags = 0x0002;
		drawHud(g);
	}

	/**
	 * Prepares the champion scene: clears every character, bomb, blast and effect row, opens tiles
	 * of kinds 2 and 3, and then puts back only the characters with enough wins.
	 */
	public final void resetObjects() {
		// 重置全部单位状态
		int i, j;
		for (i = 0; i < characters.length; i++) {
			resetActor(characters[i]);
		}
		for (i = 0; i < bombs.length; i++) {
			resetActor(bombs[i]);
		}
		for (i = 0; i < blasts.length; i++) {
			resetActor(blasts[i]);
		}
		for (i = 0; i < effectPool.length; i++) {
			resetActor(effectPool[i]);
		}
		// Kinds 2 and 3 are the tiles renderObjects draws as soft blocks and items, so turning
		// them to 0 empties the field for the champion view.
		for (i = 0; i < tiles.length; i++) {
			int[] tile = tiles[i];
			if (tile[0] == 3 || tile[0] == 2) {
				tile[0] = 0;
			}
		}
		for (j = 0; j < playerCount; j++) {
			int[] u = characters[j];
			// Only units whose u[25] has reached winsNeeded are placed. They are all placed at the
			// map centre, with height sampled from the terrain.
			if (u[25] < winsNeeded) continue;
			u[0] = j;
			u[2] = mapWidth * 128;
			u[4] = mapHeight * 128;
			u[3] = sampleHeight(u[2], u[4]);

			// State 5 selects the two-frame pose in renderEntity (0x36 and 0x37), which
			// updateChampionScreen animates by raising u[10] each tick. Fields 16 and 23 go to -1
			// and fields 27 to 34 go to 0, as loadStage does.
			u[9] = 5;
			u[16] = -1;
			u[23] = -1;
			for (i = 27; i < 35; i++) {
				u[i] = 0;
			}
		}
	}

	/**
	 * Each tick ages every live character, adds one falling effect and updates effects. The
	 * confirm keys return to the title and clear isInGame and inMenu.
	 */
	public final void updateChampionScreen() {
		modeTimer++;
		for (int i = 0; i < characters.length; i++) {
			int[] u = characters[i];
			if (u[0] == -1) {
				continue;
			}
			u[10]++;
		}
		// One effect is spawned per frame at a random x within mapWidth * 256 of the map centre,
		// and likewise z with mapHeight. Its height is 1280 and it falls with a downward speed of 16..31.
		spawnEffect(randomInt(mapWidth*256*2) - mapWidth*128,
					1280,
					randomInt(mapHeight*256*2) - mapHeight*128,
					randomInt(32)-16,
					-16 - randomInt(16),
					randomInt(32)-16,
					12);
		updateEffects();
		if ((pressedKeys & 0x300020) != 0) {
			changeMode(196608);
			isInGame = false;
			inMenu = false;
		}
	}

	/**
	 * 展示对战冠军画面。
	 * @param g 标准的图形对象。
	 */
	public final void drawChampionScreen(Graphics g) {
		// Orbits the camera around the map centre at angle modeTimer / 2 and height 256, and draws
		// the stage, characters and effects. The title text follows, then an icon and label for
		// each character whose win count reached winsNeeded.
		cameraMode = 1;
		camX = mapWidth * 128;
		camY = 256;
		camZ = mapHeight * 128;
		setCameraTransform(camX, camY, camZ, modeTimer / 2, 30, 2560);
		setProjection(offscreen, 0, 0, 176, 220, zoom);
		clearBuffer(offscreen);
		setSunLight(offscreen, 4096);
		if (figures[13] != null) {
			renderFigure(offscreen, 0, 0, 0, 0, 0, 0, 4096, 4096, 4096, 13, 0, 0);
		}
		else {
			renderFloor(offscreen, false);
		}
		drawTiles(offscreen);
		renderObjects(offscreen);
		int i;
		for (i = 0; i < characters.length; i++) {
			renderEntity(offscreen, characters[i]);
		}
		drawEffects(offscreen);
		renderSprites(offscreen);
		offscreen.flush();
		String title = langTexts[12];
		drawFontText(g, 0, title, (176 - getStringWidth(0, title)) / 2, 27, 0);
		int tagWidth = getStringWidth(0, langTexts[16]);
		// ml centres langTexts[16]; the icon goes 12 pixels to its left.
		int ml = (176 - tagWidth) / 2;
		for (i = 0; i < playerCount; i++) {
			int[] u = characters[i];
			if (u[25] < winsNeeded) continue;
			drawFrameOffset(g, ml - 12, 187, 2, i);
			drawFontText(g, 0, langTexts[16], ml, 182, 0);
		}
	}

	/**
	 * 显示故事模式结局画面。
	 * @param g 标准的图形对象。
	 */
	public final void drawEndingScreen(Graphics g) {
		// Fills the screen with a fixed blue and shows the ending title. From the second tick on
		// it also shows the new-record line when game flag 0x20 is set, the score, and the cleared
		// percentage of stages 7 to 27.
		g.setColor(24, 72, 138);
		g.fillRect(0, 0, 176, 220);

		int ml;
		String title = langTexts[53];
		ml = (176 - getStringWidth(0, title)) / 2;
		drawFontText(g, 0, title, ml, 78, 0);
		// On the very first tick only the title is shown.
		if (modeTimer == 0) return;

		if ((gameFlags & 0x0020) != 0) {
			int tagWidth = getStringWidth(0, langTexts[23]);
			ml = (176 - tagWidth) / 2;
			drawFontText(g, 0, langTexts[23], ml, 91, 0);
		}
		drawFontText(g, 0, langTexts[8], 22, 117, 0);
		drawNumber(g, 125, 117, 0, score, 5);
		// 已完成关卡的百分比
		int clearedCount = 0;
		for (int i = 7; i < 28; i++) {
			clearedCount += cleared[i] ? 1 : 0;
		}
		drawFontText(g, 0, langTexts[19], 22, 129, 0);
		// The number and the percent sign are drawn at fixed x positions 149 and 157.
		drawFontText(g, 0, Integer.toString(clearedCount*100/21), 149, 129, 0);
		drawFontText(g, 0, "%", 157, 129, 0);
	}


    /** Shadow quads under flagged actors and over tiles of type 3 near the camera. */
    public final void renderGroundMarks(Graphics3D g3d){
        // Builds all shadow quads in one batch. The first pass counts what the second pass fills,
        // so both must apply exactly the same filters or the arrays will not match count.
        int[][][] groups = {characters,bombs,enemies,projectiles,gimmicks};
        // The tile window spans 2048 units (8 tiles) on each side of the camera, clamped to the
        // map; the max bounds are exclusive.
        int minRow = Math.max(0, (camZ - 2048) >> 8);
        int maxRow = Math.min(mapHeight, (camZ + 2048) >> 8);
        int minCol = Math.max(0, (camX - 2048) >> 8);
        int maxCol = Math.min(mapWidth, (camX + 2048) >> 8);
        int count = 0;
        for(int g=0; g<groups.length; g++){
            for(int m=0; m<groups[g].length; m++){
                int[] mark;
                if((mark=groups[g][m])[0]==-1) continue;
                if((mark[1]&2)==0) continue;
                if(mark[2]>camX+2048||mark[2]<camX-2048) continue;
                if(mark[4]>camZ+2048||mark[4]<camZ-2048) continue;
                count++;
            }
        }
        for(int row=minRow; row<maxRow; row++){
            for(int col=minCol; col<maxCol; col++){
                int[] tile;
                if((tile=tiles[col + row*mapWidth])[0]==3) count++;
            }
        }
        // With nothing to draw, no arrays are built and no primitives are sent.
        if(count==0) return;
        int[] verts = new int[count*4*3];
        int[] uvs   = new int[count*4*2];
        int[] colors  = new int[count];
        int vi = 0;
        int ui = 0;
        for(int g=0; g<groups.length; g++){
            for(int m=0; m<groups[g].length; m++){
                int[] mark;
                if((mark=groups[g][m])[0]==-1) continue;
                if((mark[1]&2)==0) continue;
                if(mark[2]>camX+2048||mark[2]<camX-2048) continue;
                if(mark[4]>camZ+2048||mark[4]<camZ-2048) continue;
                int h = sampleHeight(mark[2], mark[4]);
                // the quad shrinks as the actor rises above the ground
                int scale = 128 - (mark[3]-h)/64;
                // Example: an actor 640 above the ground gives 128 - 10 = 118, a quad 236 wide;
                // from 7680 above, the size stops shrinking at 8.
                if(scale<8) scale = 8;
                // The quad is lifted 64 above the sampled ground so it lies over the floor rather
                // than in it.
                h += 64;
                verts[vi++] = mark[2]-scale;
                verts[vi++] = h;
                verts[vi++] = mark[4]-scale;
                verts[vi++] = mark[2]+scale;
                verts[vi++] = h;
                verts[vi++] = mark[4]-scale;
                verts[vi++] = mark[2]+scale;
                verts[vi++] = h;
                verts[vi++] = mark[4]+scale;
                verts[vi++] = mark[2]-scale;
                verts[vi++] = h;
                verts[vi++] = mark[4]+scale;
            }
        }
        for(int row=minRow; row<maxRow; row++){
            for(int col=minCol; col<maxCol; col++){
                int[] tile;
                if((tile=tiles[col + row*mapWidth])[0]!=3) continue;
                // Tiles of kind 3 get a full 256-unit quad at their stored height tile[1], with
                // the same 64 lift.
                int h = tile[1]+64;
                verts[vi++] = col*256;
                verts[vi++] = h;
                verts[vi++] = row*256;
                verts[vi++] = col*256 + 256;
                verts[vi++] = h;
                verts[vi++] = row*256;
                verts[vi++] = col*256 + 256;
                verts[vi++] = h;
                verts[vi++] = row*256 + 256;
                verts[vi++] = col*256;
                verts[vi++] = h;
                verts[vi++] = row*256 + 256;
            }
        }
        // Every quad uses the same 27-texel square of spriteTextures[1]: u 112 to 139, v 0 to 27.
        for(int f=0; f<count; f++){
            uvs[ui++] = 112; uvs[ui++] = 0;
            uvs[ui++] = 139; uvs[ui++] = 0;
            uvs[ui++] = 139; uvs[ui++] = 27;
            uvs[ui++] = 112; uvs[ui++] = 27;
        }
        // The vertices are world coordinates, so the camera transform goes on the layout; the
        // normals array is passed as zeros.
        layout.setAffineTrans(cameraTrans);
        effect.setTransparency(true);
        g3d.renderPrimitives(spriteTextures[1],0,0,layout,effect,
            67121248,
            count,verts,new int[count*4*3],uvs,colors);
    }

    /** Renders one figure at the given world position, rotation and scale. */
    public final void renderFigure(Graphics3D g3d,int x,int y,int z,int yaw,int pitch,int roll,int scaleX,int scaleY,int scaleZ,int fig,int anim,int frame){
        // Anything more than 2048 from the camera in x or z is skipped, except figure 13 (the
        // stage model), which is drawn wherever it is.
        if(!((fig == 13) || (Math.abs(x - camX)<=2048 && Math.abs(z - camZ)<=2048)))
            return;
        AffineTrans trans = new AffineTrans();
        AffineTrans trans1 = new AffineTrans();
        // The rotation order is yaw about Y, then pitch about X, then roll about Z, each
        // multiplied on the right.
        if(yaw!=0)
            trans.rotationY(yaw);
        else
            trans.setIdentity();
        if(pitch!=0){
            trans1.rotationX(pitch);
            trans.mul(trans,trans1);
        }
        if(roll!=0){
            trans1.rotationZ(roll);
            trans.mul(trans,trans1);
        }
        // The translation is set before scaling, and scaling touches only the 3x3 part (m00 to
        // m22), so the position itself is not scaled.
        setTransformRow(trans,3,x,y,z);
        // Scales are 4096 fixed point and applied per column: scaleX 2048 halves the figure along
        // its own x axis, and 4096 skips the multiply.
        if(scaleX!=4096){
            trans.m00 = trans.m00 * scaleX >> 12;
            trans.m10 = trans.m10 * scaleX >> 12;
            trans.m20 = trans.m20 * scaleX >> 12;
        }
        if(scaleY!=4096){
            trans.m01 = trans.m01 * scaleY >> 12;
            trans.m11 = trans.m11 * scaleY >> 12;
            trans.m21 = trans.m21 * scaleY >> 12;
        }
        if(scaleZ!=4096){
            trans.m02 = trans.m02 * scaleZ >> 12;
            trans.m12 = trans.m12 * scaleZ >> 12;
            trans.m22 = trans.m22 * scaleZ >> 12;
        }
        // The camera is applied last, on the left, so x, y and z are world coordinates.
        trans.mul(cameraTrans, trans);
        layout.setAffineTrans(trans);
        layout.setCenter(88, 110);
        // A figure without an action table keeps its current posture, and anim and frame are
        // ignored.
        if(actionTables[fig]!=null)
            figures[fig].setPosture(actionTables[fig], anim, frame);
        g3d.renderFigure(figures[fig], 0, 0, layout, effect);
    }

    /** Full-screen fade quad whose gray level is the alpha, clamped to 255. */
    public final void renderFade(Graphics3D g3d,int alpha){
        // An alpha of 0 or less draws nothing; above 255 it is clamped.
        if(alpha<=0) return;
        int level = Math.min(alpha, 255);
        int[] vertices = { -3584, -3584, 257, 3584, -3584, 257, 3584, 3584, 257, -3584, 3584, 257 };
        // level * 0x10101 copies the level into red, green and blue, so 128 gives the grey
        // 0x808080.
        int[] colors = {level * 0x10101};
        AffineTrans affinetrans;
        (affinetrans = new AffineTrans()).setIdentity();
        layout.setAffineTrans(affinetrans);
        effect.setTransparency(true);
        try{
            g3d.renderPrimitives(null,0,0,layout,effect,67109984,1,vertices,new int[12],new int[8],colors);
        }catch(Exception exception){
        }
        effect.setTransparency(false);
    }

    /** Full-screen flat color fill. */
    public final void renderTint(Graphics3D g3d,int color){
        // Same quad as renderFade, drawn in one flat colour: drawStageMap passes 64, and
        // drawEffect passes a red value shifted into bits 16 to 23.
        int[] vertices = { -3584, -3584, 257, 3584, -3584, 257, 3584, 3584, 257, -3584, 3584, 257 };
        int[] colors = {color};
        AffineTrans affinetrans;
        (affinetrans = new AffineTrans()).setIdentity();
        layout.setAffineTrans(affinetrans);
        effect.setTransparency(true);
        g3d.renderPrimitives(null,0,0,layout,effect,67109952,1,vertices,new int[12],new int[12],colors);
        effect.setTransparency(false);
    }

    /** Acquires the back buffer and clears it to the backdrop color. */
    public final void clearBuffer(Graphics3D g3d){
        // Fills the screen Graphics with clearColor before the 3D pass draws over it.
        screenGraphics = screen;
        screenGraphics.setColor(clearColor);
        screenGraphics.fillRect(0,0,176,220);
    }

    /**
     * Renders the queued sprite quads, batched by texture and blend mode.
     */
    public final void renderSprites(Graphics3D g3d){
        // Sprite rows come from addSprite: 0 to 2 hold the position, 3 and 4 the scale, 5 the
        // frameData table, 6 the frame, 7 the blend and 8 the rotation angle. Frame records hold 8
        // values: texture slot, u, v, width, height, anchor x, anchor y and flags, with bit 0
        // meaning mirrored.
        boolean fogged = false;
        AffineTrans affinetrans;
        (affinetrans = new AffineTrans()).setIdentity();
        layout.setAffineTrans(affinetrans);
        // Consecutive sprites that share both texture slot and blend form one batch. Order is
        // kept, so interleaved textures produce many small batches.
        for(int start=0; start<spriteCount; ){
            int[] sprite = sprites[start];
            int[] table = frameData[sprite[5]];
            int base = sprite[6] * 8;
            int next;
            for(next=start; next<spriteCount; next++){
                int[] sprite2 = sprites[next];
                int[] table2 = frameData[sprite2[5]];
                int base2 = sprite2[6] * 8;
                if(table[base]!=table2[base2]) break;
                if(sprite[7]!=sprite2[7]) break;
            }
            // Only blend 2 takes the shaded path, and the fog level is changed only when this
            // batch differs in that respect from the previous one.
            boolean shade = sprite[7]==2;
            if(fogged!=shade){
                fogged = shade;
                setFogLevel(g3d, fogged?0:0x1000);
            }
            int[] verts = new int[(next-start)*4*3];
            int[] uvs = new int[(next-start)*4*2];
            int[] normals = new int[(next-start)*4*3];
            int vi = 0;
            int ui = 0;
            for(int k=start; k<next; k++){
                int[] entry = sprites[k];
                int[] frames = frameData[entry[5]];
                int frameBase = entry[6] * 8;
                int px = entry[0];
                int py = entry[1];
                int pz = entry[2];
                // Scale 4096 gives 14 world units per texel: a frame 16 texels wide becomes 16 *
                // 57344 >> 12 = 224 units.
                int scaleW = entry[3] * 14;
                int scaleH = entry[4] * 14;
                // Angle 0 takes the axis-aligned path; anything else rotates the corners about the
                // anchor at (px,py).
                if(entry[8]==0){
                    int left;
                    // Flag bit 0 mirrors the frame horizontally: the anchor is measured from the
                    // opposite edge.
                    if((frames[frameBase+7]&1)!=0)
                        left = px - ((frames[frameBase+3]-frames[frameBase+5]) * scaleW >> 12);
                    else
                        left = px - (frames[frameBase+5] * scaleW >> 12);
                    // The anchor (frame values 5 and 6) is the point placed at (px, py); the quad
                    // extends left and up from it by the scaled anchor offsets.
                    int top = py - (frames[frameBase+6] * scaleH >> 12);
                    int w = frames[frameBase+3] * scaleW >> 12;
                    int h = frames[frameBase+4] * scaleH >> 12;
                    verts[vi++] = left;
                    verts[vi++] = top;
                    verts[vi++] = pz;
                    verts[vi++] = left+w;
                    verts[vi++] = top;
                    verts[vi++] = pz;
                    verts[vi++] = left+w;
                    verts[vi++] = top+h;
                    verts[vi++] = pz;
                    verts[vi++] = left;
                    verts[vi++] = top+h;
                    verts[vi++] = pz;
                }else{
                    int sin = Util3D.sin(entry[8]);
                    int cos = Util3D.cos(entry[8]);
                    // (axisUx,axisUy) is the rotated width axis and (axisVx,axisVy) the rotated height axis;
                    // corners are the anchor offsets left/right by top/bottom along them.
                    int axisUx = scaleW * cos >> 12;
                    int axisUy = scaleW * sin >> 12;
                    int axisVx = scaleH * -sin >> 12;
                    int axisVy = scaleH * cos >> 12;
                    int left;
                    if((frames[frameBase+7]&1)!=0)
                        left = frames[frameBase+5] - frames[frameBase+3];
                    else
                        left = -frames[frameBase+5];
                    int right = left + frames[frameBase+3];
                    int top;
                    int bottom = (top = -frames[frameBase+6]) + frames[frameBase+4];
                    verts[vi++] = px + (left * axisUx + top * axisVx >> 12);
                    verts[vi++] = py + (left * axisUy + top * axisVy >> 12);
                    verts[vi++] = pz;
                    verts[vi++] = px + (right * axisUx + top * axisVx >> 12);
                    verts[vi++] = py + (right * axisUy + top * axisVy >> 12);
                    verts[vi++] = pz;
                    verts[vi++] = px + (right * axisUx + bottom * axisVx >> 12);
                    verts[vi++] = py + (right * axisUy + bottom * axisVy >> 12);
                    verts[vi++] = pz;
                    verts[vi++] = px + (left * axisUx + bottom * axisVx >> 12);
                    verts[vi++] = py + (left * axisUy + bottom * axisVy >> 12);
                    verts[vi++] = pz;
                }
                int u = frames[frameBase+1];
                int v = frames[frameBase+2];
                int uSpan = frames[frameBase+3];
                int vSpan = frames[frameBase+4];
                // Mirroring walks the texture backwards: u 10 with width 16 becomes u 25 with span
                // -15, so the quad's u runs from 25 down to 10.
                if((frames[frameBase+7]&1)!=0){
                    u += uSpan - 1;
                    uSpan = -uSpan + 1;
                }
                uvs[ui++] = u;
                uvs[ui++] = v;
                uvs[ui++] = u + uSpan;
                uvs[ui++] = v;
                uvs[ui++] = u + uSpan;
                uvs[ui++] = v + vSpan;
                uvs[ui++] = u;
                uvs[ui++] = v + vSpan;
            }
            // Shaded batches get a normal facing +z (0, 0, 4096) at every corner; other batches
            // keep zero normals.
            if(fogged){
                int si = 0;
                for(int n=0; n<(next-start)*4; n++){
                    normals[si++] = 0;
                    normals[si++] = 0;
                    normals[si++] = 0x1000;
                }
            }
            setFogLevel(g3d, 0x1000);
            setTintLevel(g3d, 0x1000);
            int command;
            // Blend 1 and blend 2 each pick their own primitive command, and everything else uses
            // the default; a shaded batch ORs 768 into whichever is chosen.
            switch(sprite[7]){
            case 1:
                command = 0x4003040 | (fogged?768:0);
                break;
            case 2:
                command = 0x4003011 | (fogged?768:0);
                break;
            default:
                command = 0x4003010 | (fogged?768:0);
                break;
            }
            effect.setTransparency(true);
            g3d.renderPrimitives(spriteTextures[table[base]],0,0,layout,effect,command,next-start,verts,normals,uvs,new int[next-start]);
            effect.setTransparency(false);
            start = next;
        }
        // Emptying the queue here means each queued sprite is drawn once; a scene must call this
        // after its addSprite calls in the same pass.
        spriteCount = 0;
        if(fogged)
            setFogLevel(g3d, 0x1000);
    }

    /** Draws the HUD strip along the top of the screen and the timer. */
    public final void drawHud(Graphics g){
        // Bit 2 redraws the whole 26-pixel strip. The timer area is also redrawn when bit 4 alone
        // is set, which update does once per second.
        if((dirtyFlags&2)!=0){
            g.setColor(hudColor);
            fillRect(g,0,0,176,26);
            // Battle shows an icon and win count for each of the playerCount characters, 20 pixels
            // apart; story shows the score, the lives and the player icon.
            if(gameMode==1){
                for(int i=0; i<playerCount; i++){
                    int x = i*10*2;
                    drawFrameOffset(g,x,5,2,i);
                    // Battle mode shows one icon and win count per character, 20 pixels apart.
                    drawNumber(g,x+10+1,0,0,characters[i][25],1);
                }
            }else{
                ActorBehavior.drawFontText(g, 0, ActorBehavior.langTexts[8], 33, 0, 0);
                drawNumber(g,33 + ActorBehavior.getStringWidth(0, ActorBehavior.langTexts[8]) + 1,0,0,score,5);
                drawFrameOffset(g,0,5,2,0);
                drawNumber(g, 11, 0, 0, lives, 1);
            }
            drawFrameOffset(g,0,17,5,0);
            // Three stat digits are shown modulo 10: player[17], player[18] - 1 and (player[19] -
            // 24) / 2 + 1, so player[19] = 28 shows 3.
            drawNumber(g, 11, 12, 0, player[17] % 10, 1);
            drawFrameOffset(g,20,17,5,1);
            drawNumber(g, 31, 12, 0, (player[18]-1)%10, 1);
            drawFrameOffset(g,40,17,5,2);
            drawNumber(g, 51, 12, 0, ((player[19]-24)/2+1)%10, 1);
            // Each bit of player[20] shows a separate icon 10 pixels apart.
            if((player[20]&1)!=0) drawFrameOffset(g,60,17,5,8);
            if((player[20]&2)!=0) drawFrameOffset(g,70,17,5,9);
            if((player[20]&4)!=0) drawFrameOffset(g,80,17,5,10);
            if((player[20]&8)!=0) drawFrameOffset(g,90,17,5,11);
            if((player[20]&16)!=0) drawFrameOffset(g,100,17,5,12);
            if((player[20]&32)!=0) drawFrameOffset(g,110,17,5,13);
            int icon = -1;
            // player[21] values 1 to 4 show icon frames 16 to 19; any other value shows none.
            switch(player[21]){
            case 1:
                icon = 16;
                break;
            case 2:
                icon = 17;
                break;
            case 3:
                icon = 18;
                break;
            case 4:
                icon = 19;
                break;
            default:
                break;
            }
            if(icon!=-1) drawFrameOffset(g,120,17,5,icon);
        }
        if((dirtyFlags&6)!=0){
            g.setColor(hudColor);
            fillRect(g,143,0,36,18);
            // timeLeft counts ticks and is rounded up to whole seconds: 10800 shows 6:00 and 31
            // ticks show 0:02.
            int seconds = (timeLeft+30-1)/30;
            drawFontText(g, 0, Integer.toString(seconds / 60), 143, 0, 0);
            drawFontText(g, 0, ":", 151, 0, 0);
            drawNumber(g,159,0,0,seconds % 60,2);
        }
    }

    /**
     * Flat marker quad over one floor tile; the kind picks the sprite frame
     * and visibility flag, the angle rotates its texture.
     */
    public final void renderDecal(Graphics3D g3d,int x,int y,int kind,int angle){
        // Option bit 8388608 gates kind 0 decals and 16777216 gates kind 1, so either kind can be
        // hidden on its own.
        if((options&(kind==0?8388608:16777216))==0) return;
        int[] verts = new int[48];
        int[] uvs = new int[32];
        int[] table = frameData[25];
        int off = kind*8;
        int idx = 0;
        // Corner heights are in units of 128. Corners 0 and 1 lie on the low-z edge and 2 and 3 on
        // the high-z edge, so the vertex order 0, 1, 3, 2 goes round the square.
        int cx = x*256 + 128;
        int cy = y*256 + 128;
        verts[0+idx] = cx - 128;
        // Each tile has four corner heights at index (x + y*mapWidth)*4, in units of 128; +32
        // lifts the decal above the floor.
        verts[1+idx] = heights[((x + y * mapWidth)<<2) + 0] * 128 + 32;
        verts[2+idx] = cy - 128;
        verts[3+idx] = cx + 128;
        verts[4+idx] = heights[((x + y * mapWidth)<<2) + 1] * 128 + 32;
        verts[5+idx] = cy - 128;
        verts[6+idx] = cx + 128;
        verts[7+idx] = heights[((x + y * mapWidth)<<2) + 3] * 128 + 32;
        verts[8+idx] = cy + 128;
        verts[9+idx] = cx - 128;
        verts[10+idx] = heights[((x + y * mapWidth)<<2) + 2] * 128 + 32;
        verts[11+idx] = cy + 128;
        // rot picks which corner receives the first UV pair. Angle 0 gives index 0 and angle 1024
        // gives -2 & 6 = 6, so each quarter turn moves the texture by one corner; the & 7 keeps
        // the following pairs wrapping within the four corners.
        int rot = -(angle/512) & 6;
        uvs[rot++] = table[1 + off];
        uvs[rot++] = table[2 + off];
        int r2 = (rot) & 7;
        uvs[r2++] = table[1 + off] + table[3 + off];
        uvs[r2++] = table[2 + off];
        int r3 = (r2) & 7;
        uvs[r3++] = table[1 + off] + table[3 + off];
        uvs[r3++] = table[2 + off] + table[4 + off];
        int r4 = (r3) & 7;
        uvs[r4++] = table[1 + off];
        uvs[r4] = table[2 + off] + table[4 + off];
        layout.setAffineTrans(cameraTrans);
        effect.setTransparency(true);
        g3d.renderPrimitives(spriteTextures[table[off]],0,0,layout,effect,
            67121216,
            4,verts,new int[48],uvs,new int[4]);
    }

    /**
     * Renders one actor's model and its linked actor; for the player in
     * mode 65538 also the floor markers on the neighbouring tiles.
     */
    public final void renderEntity(Graphics3D g3d,int[] entity){
        // Skips empty rows and rows without visibility bit 1. It then queues the body sprite, any
        // linked bomb and, for the player during play, floor markers on the four neighbouring
        // tiles.
        if(entity[0]==-1||(entity[1]&1)==0) return;
        // Facing plus yawAngle picks one of four phases from the top bits of a 12-bit angle.
        int phase = (entity[8] + yawAngle + 0x200) * 4 >> 12 & 3;
        int frame;
        // Frames by state: 2 and 5 alternate between two fixed frames, 1 cycles through four
        // walking rows, and 10 uses 0x1c plus the facing. States 30 and 13 step rows by entity[10]
        // / entity[11], so their duration entity[11] must be non-zero.
        switch(entity[9]){
        case 2:
            frame = 0x34 + (entity[10] * 6 / 30 & 1);
            break;
        case 5:
            frame = 0x36 + (entity[10] * 4 / 30 & 1);
            break;
        case 1:
            frame = phase + (entity[10] * 9 / 30 & 3) * 4;
            break;
        case 10:
            frame = 0x1c + phase;
            break;
        case 30:
            frame = 16 + phase + entity[10] * 2 / entity[11] * 4;
            break;
        case 13:
            frame = 0x24 + phase + entity[10] * 3 / entity[11] * 4;
            break;
        default:
            frame = phase;
            break;
        }
        // Carrying a bomb moves the first 16 frames to the carrying frames 24 further on.
        if(entity[16]!=-1&&frame<16) frame += 24;
        // The blend changes only on blinkPhase frames, which makes it flicker. It is 1 when
        // entity[12] is set or entity[24] is above 30, and 2 when any of entries 27 to 34 is
        // positive, which overrides 1.
        int blend = 0;
        if(blinkPhase){
            if(entity[12]!=0||entity[24]>30)
                blend = 1;
            for(int k=27; k<35; k++){
                if(entity[k]>0)
                    blend = 2;
            }
        }
        int tilt = 0;
        // In state 12 the sprite is shifted up or down by up to 32, depending on blinkPhase, and
        // the shift shrinks as entity[10] approaches entity[11].
        if(entity[9]==12)
            tilt = 0 - (blinkPhase?32:-32) * (entity[11] - entity[10]) / entity[11];
        // Each character draws from its own sprite table, 10 plus its id.
        addSprite(entity[2], entity[3]+128, entity[4], 0, tilt+128, -96, 10+entity[0], frame, blend, 0x1000, 0x1000, 0);
        if(entity[16]!=-1){
            if(bombs[entity[16]][0]!=-1){
                int[] linked = bombs[entity[16]];
                // The linked bomb is drawn from table 23 at frame bomb kind * 4. In state 30 its
                // offset follows entity[10] / entity[11]; otherwise it sits at -320.
                addSprite(linked[2], linked[3]+128, linked[4], 0, entity[9]==30?-256*entity[10]/entity[11]:-320, -192, 23, linked[0]*4, 0, 0x1000, 0x1000, 0);
            }
        }
        // Markers are drawn only for the player row itself, during play, and while bit 64 of its
        // flags is clear.
        if(mode==65538&&(entity[1]&64)==0&&entity==player){
            int cx = entity[2]>>8;
            int cy = entity[4]>>8;
            for(int side=0; side<4; side++){
                // Masking with 0xc00 rounds facing plus side * 1024 - 512 to a quarter turn, so
                // each side maps to one neighbouring tile.
                int angle = entity[8] + side*1024 - 512 & 0xc00;
                // For quarter-turn angles the sine and cosine are 0 or ±4096, so -sin >> 12 is a
                // step of -1, 0 or 1 tiles.
                int nx = cx + (-Util3D.sin(angle)>>12);
                int ny = cy + (-Util3D.cos(angle)>>12);
                // Neighbours that are not walkable get no marker. Walkable ones get kind 0 when
                // the line is not blocked (odd sides skipped), and kind 1 when it is blocked and
                // the neighbour is less than 384 higher.
                if(!isWalkable(nx,ny,(entity[20]&2)!=0,(entity[20]&1)!=0)) continue;
                if(!isLineBlocked(cx,cy,nx,ny)){
                    if((side&1)!=0) continue;
                    renderDecal(g3d, nx, ny, 0, angle);
                }else{
                    if(tiles[nx + ny*mapWidth][1]>=tiles[cx + cy*mapWidth][1]+384)
                        continue;
                    renderDecal(g3d, nx, ny, 1, angle);
                }
            }
        }
    }



    /**
     * Draws one gimmick. Most types end in one sprite from table 70 + type with a frame idx, a
     * flash blend and squash scales. Types 10, 11 and 13 render figures instead and return early,
     * and types 2, 7 and 12 draw nothing here.
     */
    public final void drawEffect(Graphics3D g, int[] e) {

        final int type = e[0];
        if (type == -1) return;
        // spawns[e[13]] is the spawn record the gimmick came from (loadStage passes the record
        // index to spawnGimmick); the figure types use its x, z and size bytes.
        final int[] src = spawns[e[13]];
        int idx = 0;
        int flash = 0;
        int sx = 4096;
        int sy = 4096;
        switch (type) {
            case 0: {
                // Heading e[8] is a 4096-step angle; adding 256 (half of 512) rounds to the
                // nearest of 8 sectors. With e[8] = 1000 and yawAngle = 0, (1256 * 8) >> 12 =
                // 2.
                idx = (e[8] + yawAngle + 256) * 8
                        >> 12 & 7;
                if (e[9] == 31) {
                    // In state 31 the sprite wobbles: angle makes two full turns over e[11] ticks,
                    // while the amplitude k shrinks from 2048 to 0.
                    int angle = e[10] * 8192 / e[11];
                    int k = (e[11] - e[10]) * 2048 / e[11];
                    sx = 4096 - (Util3D.sin(angle) * k >> 12);
                    sy = 4096 - (Util3D.cos(angle) * k >> 12);
                }
            }
            break;
            case 1:
                flash = (e[12] & 2) != 0 ? 1 : 0;
                if (e[9] == 31) {
                    idx = e[10] * 6 / 30 % 6;
                    // The red tint pulses with a 30-tick sine: d runs from 0 to 128, so at the
                    // peak the fill colour is 0x800000.
                    int a = e[10] * 4096 / 30;
                    int d = (64 * Util3D.sin(a) >> 12) + 64;
                    renderTint(g, d << 16);
                }
                break;
            case 2:
                return;
            case 3:
                if (e[9] == 31) idx = 1;
                else {
                    if ((e[1] & 8192) != 0) idx = 2;
                }
                break;
            case 4:
                if (e[9] == 30 && e[10] >= 37 && e[10] < 161) idx = 1;
                break;
            case 5:
                if (e[9] == 0) {
                    // Type 5 in state 0 uses four facing columns plus a four-frame cycle; in other
                    // states its frames start at 16, plus 2 when e[5] is negative.
                    idx = (e[8] + 512) * 4
                            >> 12 & 3;
                    idx = idx * 4 + (e[10] * 12 / 30 & 3);
                } else {
                    idx = 16 + ((e[5] < 0) ? 2 : 0);
                    idx += e[10] * 2 / e[11];
                }
                break;
            case 6:
                if (e[10] < 20) {
                    // Type 6 wobbles during its first 20 ticks, its scales moving up to an eighth
                    // around 4096 on an 8-tick circle.
                    sx = 4096 + Util3D.cos(e[10] * 4096 / 8) / 8;
                    sy = 4096 + Util3D.sin(e[10] * 4096 / 8) / 8;
                }
                break;
            case 7:
                return;
            case 8:
                idx = (e[8] + yawAngle + 256) * 8
                        >> 12 & 7;
                flash = (e[12] & 2) != 0 ? 1 : 0;
                break;
            case 10:
                // (src[0] * 2 + src[2]) * 128 is the centre of the spawn rectangle: x 3 and width
                // 2 give (6 + 2) * 128 = 1024, the centre of the two tiles 3 and 4.
                renderFigure(g,
                        (src[0] * 2 + src[2]) * 128,
                        e[3] + 1024,
                        (src[1] * 2 + src[3]) * 128,
                        e[8] + 1024,
                        0,
                        Util3D.sin(e[10] * 4096 / 180) / 4,
                        4096, 4096, 4096, 5,
                        0, 0);
                return;
            case 11:
                int seg = 15;
                // The figure sits 120 units (128 * 15 / 16) in front along its heading; in state
                // 31 it turns a full circle over e[11] ticks.
                renderFigure(g,
                        e[2] + (-Util3D.sin(e[8]) * 128 * seg / 16 >> 12),
                        e[3],
                        e[4] + (-Util3D.cos(e[8]) * 128 * seg / 16 >> 12) + 8,
                        (e[8] + 2048) + ((e[9] != 31 || e[11] == 0) ? 0 : ((e[10] * 4096) / e[11])),
                        0, 0,
                        4096, 4096, 4096, 6, 0, 0);
                return;
            case 12:
                return;
            case 13:
                // Figure 7 is stretched to the spawn rectangle: its width and depth in tiles times
                // 4096, with the height fixed at 6144.
                renderFigure(g,
                        (src[0] * 2 + src[2]) * 128,
                        e[3],
                        (src[1] * 2 + src[3]) * 128,
                        0, 0, 0,
                        4096 * src[2], 6144, 4096 * src[3], 7,
                        0, 0);
                return;
        }
        addSprite(
                e[2], e[3] + 128, e[4],
                0, 0, -64, 70 + type,
                idx, flash, sx, sy, 0);
    }

    /**
     * Draws every tile with an overlay (cell[7] not -1) as one batch; the first loop counts them
     * so the arrays are exact.
     */
    public final void drawTiles(Graphics3D g) {
        int n = 0;
        for (int k = 0; k < tiles.length; k++) {
            if (tiles[k][7] != -1) n++;
        }
        if (n == 0) return;
        // The texture slot comes from record 0 of table 72.
        final int[] src = frameData[71 + 1];
        int[] v = new int[n * 4 * 3];
        int[] u = new int[n * 4 * 2];
        int vi = 0, ti = 0;
        for (int r = 0; r < mapHeight; r++) {
            for (int c = 0; c < mapWidth; c++) {
                final int[] cell = tiles[c + r * mapWidth];
                if (cell[7] == -1) continue;
                // The low two bits of cell[7] choose a corner order from shapeTable, which rotates
                // the texture on the tile; the upper bits choose the 16-texel texture row.
                final int[] tile = shapeTable[cell[7] & 3];
                final int ii = (c + r * mapWidth) * 4;
                v[vi++] = (c + tile[2]) * 256;
                // tile[] holds (x, z) corner offsets of 0 or 1; heights keeps four corners per
                // cell, indexed x + z * 2.
                v[vi++] = (heights[ii + tile[2] + tile[3] * 2] * 128) + 8;
                v[vi++] = (r + tile[3]) * 256;
                v[vi++] = (c + tile[4]) * 256;
                v[vi++] = (heights[ii + tile[4] + tile[5] * 2] * 128) + 8;
                v[vi++] = (r + tile[5]) * 256;
                v[vi++] = (c + tile[6]) * 256;
                v[vi++] = (heights[ii + tile[6] + tile[7] * 2] * 128) + 8;
                v[vi++] = (r + tile[7]) * 256;
                v[vi++] = (c + tile[0]) * 256;
                v[vi++] = (heights[ii + tile[0] + tile[1] * 2] * 128) + 8;
                v[vi++] = (r + tile[1]) * 256;
                // u starts at 176 plus animFrame * 16, so the overlay animates through three
                // columns; row 3 (va 48) uses a 15-texel cell.
                final int ua = animFrame * 16;
                final int va = (cell[7] >> 2) * 16;
                final int acell = (va == 48 ? 15 : 16);
                u[ti++] = ua + 176 + acell;
                u[ti++] = va;
                u[ti++] = ua + 176 + acell;
                u[ti++] = acell + va;
                u[ti++] = ua + 176;
                u[ti++] = acell + va;
                u[ti++] = ua + 176;
                u[ti++] = va;
            }
        }
        g.renderPrimitives(spriteTextures[src[0]], 0, 0, layout, effect, 67121152, n, v, new int[n * 4 * 3], u, new int[n]);
    }

    /**
     * Draws a band of seg quads around (x, y, z), with the outer edge at radius outerR and height
     * 0 and the inner edge at radius innerR and the given height. Equal radii give a vertical
     * cylinder, as drawPulse uses.
     */
    public final void drawRing(Graphics3D g, int x, int y, int z, int outerR, int innerR, int height, int texIdx, int scrollVal, int seg, int sC) {
        final int[] src = frameData[30 + texIdx];
        int[] v = new int[seg * 4 * 3];
        int[] normals = new int[seg * 4 * 3];
        int[] u = new int[seg * 4 * 2];
        int vi = 0, ni = 0, ti = 0;

        // quarter is a quarter turn of the sine table, so sines[i + quarter] is the cosine of step i; the
        // table holds seg + quarter + 1 entries so index i + 1 + quarter stays in range.
        final int quarter = seg / 4;
        int[] sines = new int[seg + quarter + 1];
        for (int i = 0; i < sines.length; i++) sines[i] = Util3D.sin(4096 * i / seg);

        // Unit-length pair with sC in 4096 fixed point: with sC = 4096 the outer edge normal
        // becomes (0, 0, 4096).
        final int cs = Util3D.sqrt(4096 * 4096 - sC * sC);

        // The v coordinate is the frame's v plus scrollVal and is the same at every corner, so
        // callers animate the texture by passing a counter.
        scrollVal = scrollVal + src[2];
        for (int i = 0; i < seg; i++) {
            v[vi++] = (sines[i + quarter] * outerR >> 12);
            v[vi++] = 0;
            v[vi++] = (sines[i] * outerR >> 12);
            v[vi++] = (sines[i + 1 + quarter] * outerR >> 12);
            v[vi++] = 0;
            v[vi++] = (sines[i + 1] * outerR >> 12);
            v[vi++] = (sines[i + 1 + quarter] * innerR >> 12);
            v[vi++] = height;
            v[vi++] = (sines[i + 1] * innerR >> 12);
            v[vi++] = (sines[i + quarter] * innerR >> 12);
            v[vi++] = height;
            v[vi++] = (sines[i] * innerR >> 12);
            // Outer corners get the normal (cs, 0, sC) and inner corners (4096, 0, 0), so sC
            // controls the lighting of the outer edge.
            normals[ni++] = cs;
            normals[ni++] = 0;
            normals[ni++] = sC;
            normals[ni++] = cs;
            normals[ni++] = 0;
            normals[ni++] = sC;
            normals[ni++] = 4096;
            normals[ni++] = 0;
            normals[ni++] = 0;
            normals[ni++] = 4096;
            normals[ni++] = 0;
            normals[ni++] = 0;
            // u spreads the frame's width once around the ring, with segment i taking its share i
            // / seg.
            final int u0 = src[1] + (src[3] * i / seg);
            final int u1 = src[1] + (src[3] * (1 + i) / seg);
            u[ti++] = u0;
            u[ti++] = scrollVal;
            u[ti++] = u1;
            u[ti++] = scrollVal;
            u[ti++] = u1;
            u[ti++] = scrollVal;
            u[ti++] = u0;
            u[ti++] = scrollVal;
        }

        AffineTrans at = new AffineTrans();
        at.setIdentity();
        setTransformRow(at, 3, x, y, z);
        // Ring offset is applied before cameraTrans, so x, y, z are given in the space
        // cameraTrans maps from.
        at.mul(cameraTrans, at);
        layout.setAffineTrans(at);

        g.renderPrimitives(spriteTextures[src[0]], 0, 0, layout, effect, 67121985, seg, v, normals, u, new int[seg]);
    }

    public final void drawPulse(Graphics3D g, int[] e) {
        // Nothing is drawn for empty rows or while e[10] is 0.
        if (e[0] == -1 || e[10] == 0) return;
        // The radius grows with e[10] up to tick 30: 15 gives 64, and 30 or later give 128.
        final int r = Math.min(e[10], 30) * 128 / 30;
        // Two rings are drawn: a straight cylinder 512 high, and a 384-high one flaring out to 9/8
        // of the radius. Their textures scroll at frameCounter / 5 and frameCounter / 3.
        drawRing(g, e[2], e[3], e[4], r, r, 128 << 2, 3 + e[0], frameCounter / 5 & 31, 8, 4096);
        drawRing(g, e[2], e[3], e[4], r, r * 9 / 8, 128 + (128 << 1), 3 + e[0], frameCounter / 3 & 31, 8, 4096);
    }

    public final void leaveClearedStage() {
        // After a boss stage (slot 0), page 1 goes to the world map and later pages to the ending;
        // other slots return to the stage map.
        if (stage % 7 == 0) {
            // Examples: stage 7 opens the next page on the world map (131074), stage 21 goes to
            // the ending (393216), and stage 10 returns to the stage map in 262146.
            if (stage < 14) changeMode(131074);
            else changeMode(393216);
        } else changeMode(262146);
    }


   /**
    * Play-field update for the 65536 group, switched on the full mode. After the switch every
    * sub-mode also ages tiles, effects and popups and moves the camera, and modeTimer advances.
    */
   public final void update() throws Exception {
      // isInGame ends each update set to true only in modes 65536 and 65538.
      isInGame = false;
      int i;
      switch(this.mode) {
      case 65536:
         // 65536 passes straight to the round intro: 65600 in battle, 65537 in story.
         changeMode(this.gameMode == 1 ? 65600 : 65537);
         isInGame = true;
         break;
      case 65537:
      case 65600:
         // 3145760 is 0x300020, the confirm mask used elsewhere. Pressing it in the first 90 ticks
         // skips to 90, and play starts at 120.
         if (this.modeTimer < 90 && (this.pressedKeys & 3145760) != 0) this.modeTimer = 90;
         if (this.modeTimer == 120) changeMode(65538);
         break;
      case 65538: //PLAY
         isInGame = true;
         // 2097152 (0x200000) toggles game flag 16, the fast-forward that tick uses, but only in
         // battle with no player actor.
         if (this.gameMode == 1 && this.player[0] == -1 && (this.pressedKeys & 2097152) != 0) this.gameFlags ^= 16;
         if (this.timeLeft > 0) {
            int c = 0;
            for(i = 0; i < this.characters.length; i++) {
               int[] a;
               if((a = this.characters[i])[0] != -1 && a[9] != 2) c++;
            }
            // The countdown only runs while enough live actors are not in state 2: two in
            // battle mode, one in story mode.
            if(c >= ((this.gameMode == 1) ? 2 : 1)) {
               this.timeLeft = this.timeLeft - 1;
               // Every 30 ticks the timer's dirty bit 4 is set, so drawHud redraws the clock once
               // per second.
               if(this.timeLeft % 30 == 0) {
                  this.dirtyFlags |= 4;
              }
            }
         }
         if (this.timeLeft == 0) {
            if (this.gameMode == 1) {
               changeMode(65603);
           } else {
               // When story time runs out, player[22] (the count loadStage fills from extraHits in
               // battle) is cleared before hitCharacter is applied.
               this.player[22] = 0;
               hitCharacter(this.player);
           }
         }
         if (this.pauseTimer > 0) this.pauseTimer--;
         for(i = 0; i < this.gimmicks.length; i++) {
            updateGimmick(this.gimmicks[i]);
        }
         for(i = 0; i < this.characters.length; i++) {
            tickActor(this.characters[i]);
        }
         for(i = 0; i < this.characters.length; i++) {
            int[] a;
            if ((a = this.characters[i])[0] != -1) {
               for(int j = i+1; j < this.characters.length; j++) {
                  int[] b;
                  if ((b = this.characters[j])[0] != -1) {
                     if (a[2] <= b[2] + 128 && a[2] >= b[2] - 128) {
                        if (a[3] <= b[3] + 128 && a[3] >= b[3] - 128) {
                           if (a[4] <= b[4] + 128 && a[4] >= b[4] - 128) {
                              for(int k = 27; k < 27+8; k++) {
                                 // both actors share the larger of the two values
                                 a[k] = a[k] > b[k] ? a[k] : b[k];
                                 b[k] = a[k];
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
         for(i = 0; i < this.enemies.length; i++) {
            updateBehavior(this.enemies[i]);
         }
         for(i = 0; i < this.projectiles.length; i++) {
            updateProjectile(this.projectiles[i]);
         }
         updateBlasts();
         updateBombs();
         for(i = 0; i < this.goals.length; i++) checkGoal(this.goals[i]);
         if (this.gameMode == 1) {
            int actorCount = 0;
            boolean anyDyingOrFlying = false;
            for(int j = 0; j < this.characters.length; j++) {
               int[] a;
               if ((a = this.characters[j])[0] != -1) {
                  actorCount++;
                  anyDyingOrFlying |= (a[9] == 2 || a[9] == 10);
               }
            }
            if (actorCount <= 1 && !anyDyingOrFlying) changeMode(actorCount == 0 ? 65602 : 65601);
         }
         break;
      case 65552:
         if (this.modeTimer >= 90) {
            if ((this.pressedKeys & 3145760) != 0) {
               resetGame(false);
               changeMode(262144);
               gameOver = false;
            }
            if ((this.pressedKeys & 4194304) != 0) {
               changeMode(196608);
               this.inMenu = false;
               isInGame = false;
               gameOver = false;
               setState(0);
            }
         }
         break;
      case 65568:
         for(i = 0; i < this.enemies.length; i++) {
            int[] a;
            if ((a = this.enemies[i])[0] != -1 && a[9] == 2) updateBehavior(a);
         }
         if (this.modeTimer == 120) {
            if (!this.cleared[this.stage]) {
               this.cleared[this.stage] = true;
               saveOptions();
               int allCleared = 1;

               for(int j = 7; j < 28; j++) {
                  allCleared &= (this.cleared[j]==false)?0:1;
               }
               if (allCleared != 0) {
                  startMode(65569, true);
                  // The break leaves the switch, so leaveClearedStage is not called on this path.
                  break;
               }
               leaveClearedStage();
               break;
            }
            leaveClearedStage();
         }
         break;
      case 65569:
         this.player[9] = 5;
         this.player[10] = this.modeTimer;
         spawnEffect(this.camX + randomInt(6144) - 3072, 1024, this.camZ + randomInt(6144) - 3072, randomInt(32) - 16, -16 - randomInt(16), randomInt(32) - 16, 12);
         updateEffects();
         if ((this.pressedKeys & 3145760) != 0) leaveClearedStage();
         break;
      case 65584:
         // the player circles around the item chosen for the warp
         int angle;
         int[] a;
         if (this.modeTimer <= 15) {
            for(i = 0; i < this.gimmicks.length; i++) {
               if ((a = this.gimmicks[i])[0] == 11 && a[9] == 31) {
                  a[10] = this.modeTimer;
                  a[11] = 15;
                  angle = a[8] + 2048 + 4096 * a[10] / a[11];
                  this.player[2] = a[2] + (-Util3D.sin(a[8]) * 128 + -Util3D.sin(angle) * 128 >> 12);
                  this.player[4] = a[4] + (-Util3D.cos(a[8]) * 128 + -Util3D.cos(angle) * 128 >> 12);
                  this.player[3] = a[3];
                  this.player[8] = angle & 4095;
                  this.player[9] = 0;
                  if (a[10] == 7) this.player[1] &= -4;
                  if (this.modeTimer == 1) queueSoundFrom(32, a);
               }
            }
         }
         if (this.modeTimer == 15) {
            int candidates = 0;
            for(i = 0; i < this.gimmicks.length; i++) {
               if ((a = this.gimmicks[i])[0] == 11 && a[9] != 31) candidates++;
            }
            if (candidates != 0) {
               for(candidates = randomInt(candidates), i = 0; i < this.gimmicks.length; i++) {
                  if ((a = this.gimmicks[i])[0] == 11) {
                     if (a[9] == 31) {
                        a[9] = 0;
                     } else if (candidates-- == 0) {
                        a[9] = 31;
                        a[10] = 0;
                     }
                  }
               }
            }
         }
         if (this.modeTimer >= 15 && this.modeTimer <= 30) {
            for(i = 0; i < this.gimmicks.length; i++) {
               if ((a = this.gimmicks[i])[0] == 11 && a[9] == 31) {
                  a[10] = this.modeTimer - 15;
                  a[11] = 15;
                  if(a[10] == a[11]) a[9] = 0;
                  angle = a[8] + 2048 + 4096 * a[10] / a[11];
                  this.player[2] = a[2] + (-Util3D.sin(a[8]) * 128 + -Util3D.sin(angle) * 128 >> 12);
                  this.player[4] = a[4] + (-Util3D.cos(a[8]) * 128 + -Util3D.cos(angle) * 128 >> 12);
                  this.player[3] = a[3];
                  this.player[8] = angle & 4095;
                  this.player[9] = 0;
                  if (a[10] == 7) this.player[1] |= 3;
                  if (this.modeTimer == 30) queueSoundFrom(33, a);
               }
            }
         }
         if (this.modeTimer == 30) {
            this.player[12] = Math.max(this.player[12], 90);
            changeMode(65538);
         }
         break;
      case 65585:
         // two actors swap places
         if (this.modeTimer == 1) {
            int[] b;
            a = b = null;
            int n = 0;
            for(i = 0; i < this.characters.length; i++) {
               int[] c;
               if ((c = this.characters[i])[0] != -1) {
                  if ((c[1] & 1024) != 0 && a == null) {
                     a = c;
                  } else if (c[9] != 0 && c[9] != 1) {
                     n++;
                  }
                  c[1] &= -1025;
               }
            }
            for(n = randomInt(n) + 1, i = 0; i < this.characters.length; i++) {
               int[] c;
               if ((c = this.characters[i])[0] != -1 && c != a && (c[9] == 0 || c[9] == 1) && --n == 0) b = c;
            }
            if (a != null && b != null) {
               a[1] |= 1024;
               b[1] |= 1024;
               a[5] = (b[2] - a[2]) / 16;
               a[6] = (b[3] - a[3]) / 16;
               a[7] = (b[4] - a[4]) / 16;
               b[5] = -a[5];
               b[6] = -a[6];
               b[7] = -a[7];
            } else {
               changeMode(65538);
            }
         }
         if (this.modeTimer >= 7 && this.modeTimer < 23) {
            for(i = 0; i < this.characters.length; i++) {
               if ((a = this.characters[i])[0] != -1 && (a[1] & 1024) != 0) {
                  a[2] = a[2] + a[5];
                  a[3] = a[3] + a[6];
                  a[4] = a[4] + a[7];
               }
            }
         }
         if (this.modeTimer == 30) {
            for(i = 0; i < this.characters.length; i++) {
               if ((a = this.characters[i])[0] != -1) {
                  a[1] &= -1025;
               }
            }
            changeMode(65538);
         }
         break;
      case 65601:
         for(i = 0; i < this.characters.length; i++) {
            if ((a = this.characters[i])[0] != -1) {
               a[9] = 5;
               a[10] = this.modeTimer;
            }
         }
         if (this.modeTimer == 120) {
            this.round++;
            changeMode(65604);
         }
         break;
      case 65602:
      case 65603:
         if (this.modeTimer == 120) {
            this.round++;
            startMode(65536, true);
         }
         break;
      case 65604:
         if (this.modeTimer == 30) {
            for(i = 0; i < this.characters.length; i++) {
               if ((a = this.characters[i])[0] != -1) {
                  a[25]++;
               }
            }
            this.dirtyFlags |= 0xff;
            playSound(17);
         }
         if (this.modeTimer >= 30 && (this.pressedKeys & 3145760) != 0) {
            int winnerFound = 0;
            for(i = 0; i < this.characters.length; i++) {
               // A winner is any actor whose win count has reached winsNeeded.
               if ((a = this.characters[i])[25] >= this.winsNeeded) {
                  winnerFound = 1;
               }
            }
            if (winnerFound != 0) {
               changeMode(327680);
            } else {
               startMode(65536, true);
            }
         }
         break;
      default:
         break;
      }

      for(i = 0; i < this.mapWidth * this.mapHeight; i++) {
         int[] c;
         switch((c = this.tiles[i])[0]) {
         case 2:
            if (c[5] > 0 && ++c[5] >= 30) {
               c[0] = (c[3] != -1 ? 3 : 0);
               c[5] = 0;
            }
            break;
         case 3:
            c[2]++;
            if (c[5] > 0 && ++c[5] >= 30) {
               c[0] = 0;
               c[5] = 0;
            }
            break;
         default:
            break;
         }
      }

      updateEffects();
      tickPopups();
      if ((this.pressedKeys & 1024) != 0) toggleCameraOffset();
      if (this.player[0] == -1) {
         int totalX = 0;
         int totalY = 0;
         int totalZ = 0;
         int count = 0;
         for(i = 0; i < this.characters.length; i++) {
            int[] c;
            if ((c = this.characters[i])[0] != -1) {
               totalX += c[2];
               totalY += c[3];
               totalZ += c[4];
               count++;
            }
         }
         if (count != 0) updateCamera(totalX / count, totalY / count, totalZ / count);
      } else {
         updateCamera(this.player[2], this.player[3], this.player[4]);
      }

      if (this.shake != 0) {
         this.camX += randomInt(64) - 32;
         this.camY += randomInt(64) - 32;
         this.camZ += randomInt(64) - 32;
      }

      this.modeTimer++;
   }

   public final void drawPlayField(Graphics g) {
      int pitch = this.viewPitch;
      int yaw = this.viewYaw;
      int range = this.viewRange;
      int i;
      if (this.mode == 65537 || this.mode == 65600 || this.mode == 65536) {
         int cw = this.mapWidth * 256;
         int ch = this.mapHeight * 256;
         int halfWidth = cw / 2;
         int halfHeight = ch / 2;
         if (this.modeTimer < 45) {
            GameState.cameraMode = 3;
            // The division happens before the multiplication. For example, with 10 columns cw is
            // 2560, halfWidth/30 is 42, and at tick 30 camX is 2560 - 1260 = 1300.
            this.camX = cw - halfWidth / 30 * this.modeTimer;
            this.camY = 256;
            this.camZ = ch - halfHeight / 30 * this.modeTimer;
            pitch = 0;
            yaw = 10;
            range = 2304;
         } else if (this.modeTimer < 90) {
            GameState.cameraMode = 3;
            int step = this.modeTimer - 45;
            this.camX = halfWidth / 30 * step;
            this.camY = 256;
            this.camZ = ch - halfHeight / 30 * step;
            pitch = 0;
            yaw = 10;
            range = 2304;
         } else {
            GameState.cameraMode = 2;
            updateCamera(this.player[2], this.player[3], this.player[4]);
            range = this.viewRange * Math.max(60 - (this.modeTimer - 90) * 3 / 2, 30) / 30;
         }
      } else if (this.mode == 65569) {
         pitch = 0;
         yaw = 30;
         range = 1536;
         this.camX = this.player[2];
         this.camY = this.player[3];
         this.camZ = this.player[4];
      }

      setCameraTransform(this.camX, this.camY, this.camZ, pitch, yaw, range);
      setProjection(offscreen, 0, 0, 176, 182, this.zoom);
      clearBuffer(offscreen);
      setSunLight(offscreen, 4096);
      if ((this.options & 0x20000) != 0) {
         if (this.figures[13] != null) {
            renderFigure(offscreen, 0, 0, 0, 0, 0, 0, 4096, 4096, 4096, 13, 0, 0);
         } else {
            renderFloor(offscreen, false);
         }

         drawTiles(offscreen);
      }

      if ((this.options & 0x200000) != 0) {
         renderFloor(offscreen, true);
      }

      if ((this.options & 0x80000) != 0) {
         renderObjects(offscreen);

         for(i = 0; i < this.gimmicks.length; i++) {
            drawEffect(offscreen, this.gimmicks[i]);
         }
      }

      if ((this.options & 0x100000) != 0) {
         renderGroundMarks(offscreen);
      }

      if ((this.options & 0x40000) != 0) {
         for(i = 0; i < this.characters.length; i++) {
            renderEntity(offscreen, this.characters[i]);
         }

         for(i = 0; i < this.enemies.length; i++) {
            drawEnemy(offscreen, this.enemies[i]);
         }

         for(i = 0; i < this.projectiles.length; i++) {
            drawProjectile(offscreen, this.projectiles[i]);
         }
      }

      setViewLight(offscreen, 4096);
      drawBlastTiles(offscreen);
      drawEffects(offscreen);
      drawNumbers(offscreen);

      for(i = 0; i < this.goals.length; i++) {
         drawPulse(offscreen, this.goals[i]);
      }

      renderSprites(offscreen);
      if (this.mode != 65552 && this.mode != 65604) {
         if (this.mode == 65537 || this.mode == 65600) {
            if (this.modeTimer > 35 && this.modeTimer < 55) {
               renderFade(offscreen, 255 - Math.abs(this.modeTimer - 45) * 255 / 10);
            }

            if (this.modeTimer > 80 && this.modeTimer < 100) {
               renderFade(offscreen, 255 - Math.abs(this.modeTimer - 90) * 255 / 10);
            }
         }
      } else {
         renderFade(offscreen, Math.min(this.modeTimer, 10) * 64 / 10);
      }

      offscreen.flush();
      setClipRect(g, 0, 0, 176, 220);
      int y;
      String text;
      switch(this.mode) {
      case 65537:
         y = 91;
         if (this.modeTimer < 30) {
            y = 91 + 220 * (this.modeTimer - 30) / 30;
         } else if (this.modeTimer > 90) {
            y = 91 + (this.modeTimer - 120 + 30) * 220 / 30;
         }

         // The label is built from stage / 7 and stage % 7, so stage 15 shows as 2-1.
         // Multiples of 7 show langTexts[10] in place of 0.
         if (this.stage % 7 == 0) {
            text = langTexts[9] + " " + Integer.toString(this.stage / 7) + "-" + langTexts[10];
            drawFontText(g, 0, text, (176 - getStringWidth(0, text)) / 2, y, 0);
         } else {
            text = langTexts[9] + " " + Integer.toString(this.stage / 7) + "-" + Integer.toString(this.stage % 7);
            drawFontText(g, 0, text, (176 - getStringWidth(0, text)) / 2, y, 0);
         }

         drawFontText(g, 0, langTexts[4], (176 - getStringWidth(0, langTexts[4])) / 2, y + 12, 0);
         break;
      case 65552:
         drawFontText(g, 0, langTexts[14], (176 - getStringWidth(0, langTexts[14])) / 2, 110 - Math.min(Math.max(this.modeTimer - 67, 0), 10) * 86 / 10, 0);
         if (this.modeTimer >= 75) {
            y = 88 + ((this.gameFlags & 0x20) != 0 ? -12 : 0);
            drawFontText(g, 0, langTexts[8], 22, y, 0);
            drawNumber(g, 125, y, 0, this.score, 5);
            y += 12;
            drawFontText(g, 0, langTexts[21], 22, y, 0);
            drawNumber(g, 125, y, 0, this.highScore, 5);
            y += 35;

            if((this.gameFlags & 0x20) != 0) {
               drawFontText(g, 0, langTexts[23], (176 - getStringWidth(0, langTexts[23])) / 2, y, 0);
            }
         }
         break;
      case 65568:
         drawFontText(g, 0, langTexts[11], (176 - getStringWidth(0, langTexts[11])) / 2, 110, 0);
         break;
      case 65569:
         drawFontText(g, 0, langTexts[22], 88, 82, 0);
         break;
      case 65600:
         if (this.modeTimer < 60) {
            drawFontText(g, 0, langTexts[5], (176 - getStringWidth(0, langTexts[5])) / 2, 110, 0);
            int value = this.round;
            for(i = 0; i == 0 || value != 0; i++, value /= 10) {
               drawFontText(g, 0, Integer.toString(value % 10), (176 - getStringWidth(0, langTexts[5])) / 2 + getStringWidth(0, langTexts[5]) + 4, 110, 0);
            }
         }

         if (this.modeTimer >= 70) {
            drawFontText(g, 0, langTexts[6], (176 - getStringWidth(0, langTexts[6])) / 2, 110, 0);
         }
         break;
      case 65602:
         drawFontText(g, 0, langTexts[13], (176 - getStringWidth(0, langTexts[13])) / 2, 110, 0);
         break;
      case 65603:
         drawFontText(g, 0, langTexts[3], (176 - getStringWidth(0, langTexts[3])) / 2, 110, 0);
         break;
      case 65604:
         {
            int boxWidth = (this.winsNeeded + 1) * 10;
            int boxHeight = this.playerCount * 12;
            int left = (176 - boxWidth) / 2;
            int top = (220 - boxHeight) / 2;
            drawScanlines(g, left - 4, top - 4, boxWidth + 8, boxHeight + 8);

            for(int row = 0; row < this.playerCount; ++row) {
               int[] actor = this.characters[row];
               drawFrameOffset(g, left, top + row * 12 + 5, 2, row);

               for(int win = 0; win < actor[25]; ++win) {
                  drawFrameOffset(g, left + win * 10 + 12, top + row * 12 + 5, 4, 0);
               }
            }

            int labelX = (176 - getStringWidth(0, langTexts[15]) - 10) / 2;

            for(i = 0; i < this.playerCount; ++i) {
               int[] actor;
               if ((actor = this.characters[i])[0] != -1) {
                  drawFrameOffset(g, labelX, 161, 2, i);
                  drawFontText(g, 0, langTexts[15], labelX + 10, 156, 0);
               }
            }
            break;
         }
      default:
         break;
      }

      // dirtyFlags is overwritten with 2 on every render, dropping any other bits set during
      // update.
      this.dirtyFlags = 2;
      drawHud(g);
   }


    /**
     * 화면에 스캔라인(가로 선) 효과 타일을 그린다.
     */
    public final void drawScanlines(Graphics graphics, int left, int top, int width, int height)
    {
        synchronized (this)
        {
            graphics.setColor(200, 200, 200);
            for (int line = 0; line < height; line += 2)
                graphics.drawLine(left, top + line, left + width, top + line);
        }
    }

    /**
     * 메시지 줄과 두 개의 선택지를 그리고, 좌우 키로 선택을 옮긴다.
     */
    public final void drawMenu(Graphics graphics, String[] items)
    {
        int[] choices = {30, 31};
        // Left keys move the selection down and right keys move it up, clamped to 0 and
        // choices.length - 1; there is no wrap.
        if ((this.pressedKeys & 0x10010) != 0 && this.selected != 0)
            this.selected = this.selected - 1;
        if ((this.pressedKeys & 0x40040) != 0 && this.selected != choices.length - 1)
            this.selected = this.selected + 1;
        int topPadding = 110;
        int lineHeight = 12;
        drawScanlines(graphics, 0, topPadding - 16, 176, lineHeight * (items.length + 2) + 8);
        int yPos = topPadding;
        for (int i = 0; i < items.length; i++)
        {
            drawFontText(graphics, 0, items[i], (176 - getStringWidth(0, items[i])) / 2, yPos, GameState.textColor);
            yPos += lineHeight;
        }

        for (int i = 0; i < choices.length; i++)
        {
            int choiceX = 176 * (i * 2 + 1) / 4 - GameState.font.stringWidth(langTexts[choices[i]]) / 2;
            drawFontText(graphics, 0, langTexts[choices[i]], choiceX, yPos, 0);
            if (this.selected == i)
                this.drawFrameOffset(graphics, choiceX - 10 - 2, yPos + 5, 6, 4);
        }
    }


    public final void setState(int screenId)
    {
        this.selected = 0;
        switch (screenId)
        {
            case 1 :
                switch (this.screenId)
                {
                    case 2 :
                        this.selected = 0;
                        break;

                    case 3 :
                        this.selected = 1;
                        break;

                    case 4 :
                        this.selected = 2;
                        break;

                    case 5 :
                        this.selected = 3;
                        break;

                    default :
                        break;
                }
                break;

            case 4 :
            case 5 :
            case 10 :
            case 13 :
                this.selected = 1;
                break;
        }
        this.screenId = screenId;
    }

    /**
     * 현재 메뉴 상태를 그리고 입력을 처리한다. 메뉴가 닫혀 있으면 열 조건을 확인한다.
     */
    public final boolean renderState(Graphics graphics) throws Exception
    {
        if (this.screenId == 0)
        {
            if (GameState.gameOver)
                return false;
            // The menu opens on this key only when input is not locked and the upper 16 bits of
            // mode are non-zero and not 196608. It also opens when dirtyFlags bit 0x100 is set while
            // those bits equal exactly 65536.
            if ((this.pressedKeys & 0x400000) != 0 && this.fadeTimer == 0
                    && (this.mode & ~0xffff) != 0
                    && (this.mode & ~0xffff) != 196608
                    || (this.dirtyFlags & 0x100) != 0 && (this.mode & ~0xffff) == 65536)
            {
                setState(2);
                render(graphics);
                return true;
            }

            return false;
        }
        render(graphics);
        this.dirtyFlags |= 255;
        if (this.screenId != 1)
        {
            if (this.screenId == 2)
            {
                this.inMenu = true;
                int[] labels = {71, 49, 48, 32, 33};
                int[] actions = {1, 2, 4, 8, 16};
                int[] alwaysShown = {0, 0, 0, 1, 1};
                int minSelection;
                int maxSelection;
                if (!GameState.isInGame)
                {
                    minSelection = 3;
                    maxSelection = 4;
                    if (this.selected == 0)
                        this.selected = 3;
                }
                else
                {
                    maxSelection = 3;
                    minSelection = 0;
                }
                if ((this.pressedKeys & 0xa0104) != 0)
                {
                    if ((this.pressedKeys & 0x20004) != 0)
                        this.selected = this.selected - 1;
                    else
                        this.selected = this.selected + 1;
                    if (this.selected < minSelection)
                        this.selected = maxSelection;
                    if (this.selected > maxSelection)
                        this.selected = minSelection;
                }
                if ((this.pressedKeys & 0x300020) != 0)
                {
                    // actions maps the selected index to the action below; actions and labels must
                    // stay the same length and cover every index up to maxSelection.
                    int action = actions[this.selected];
                    switch (action)
                    {
                        case 1 :
                            setState(0);
                            this.inMenu = false;
                            break;

                        case 2 :
                            GameState.continueFlag = 0;
                            setState(5);
                            break;

                        case 16 :
                            langIndex = langIndex + 1;
                            if (langIndex >= langCount)
                                langIndex = 0;

                            loadTexts();
                            saveOptions();
                            break;

                        case 8 :
                            this.options ^= 1;
                            if ((this.options & 1) == 0)
                            {
                                GameState.currentMidi = -1;
                                playMidi(0, 47, false);
                            }
                            else if (GameState.isInGame)
                                queueSound(17);
                            else
                                this.playSound(0);
                            saveOptions();
                            break;

                        case 4 :
                            setState(3);
                            GameState.scrollOffset = 0;
                            return true;
                    }
                }
                int menuHeight = 12 * (maxSelection - minSelection + 1);
                int menuY = (220 - menuHeight) / 2;
                drawScanlines(graphics, 0, menuY, 176, menuHeight + 4);
                int itemY = menuY;
                // The loop bound uses maxSelection, so items above it are never drawn. Outside a
                // game only entries with alwaysShown != 0 (indexes 3 and 4) are listed, which
                // matches the 3..4 selection range set above.
                for (int i = 0; i < maxSelection + 1; i++)
                {
                    if (GameState.isInGame || alwaysShown[i] != 0)
                    {
                        drawFontText(graphics, 0, langTexts[labels[i]], 22, itemY, 0);
                        if (i == this.selected)
                            this.drawFrameOffset(graphics, 10, itemY + 5, 6, 4);
                        String value = " ";
                        if (i == 3)
                            if ((this.options & 1) != 0)
                                value = langTexts[35];
                            else
                                value = langTexts[36];
                        if (i == 4)
                            value = langTexts[29];
                        drawFontText(graphics, 0, value, 176 - getStringWidth(0, value) - 2, itemY, 0);
                        itemY += 12;
                    }
                }
                if ((this.pressedKeys & 0x400000) != 0)
                {
                    setState(0);
                    this.inMenu = false;
                }
            }
            else if (this.screenId == 3)
            {
                graphics.setColor(GameState.backgroundColor);
                this.fillRect(graphics, 0, 0, 176, 220);
                graphics.drawImage(this.images[1], 0, 0, 0);
                if ((this.pressedKeys & 0x150070) != 0)
                {
                    int directedChange = (this.pressedKeys & 0x10010) != 0 ? -1 : 1;
                    this.selected = (this.selected + directedChange + GameState.textTables.length) % GameState.textTables.length;
                    GameState.scrollOffset = 0;
                }
                int yPos = 96;
                int row = 0;
                this.drawStyledText(graphics, GameState.textTables[this.selected][0], (176 - GameState.menuFont.stringWidth(GameState.textTables[this.selected][0])) / 2, yPos, GameState.textColor, true);
                yPos += GameState.lineHeight;
                for (int i = 1; i < GameState.textTables[this.selected].length; i++)
                {
                    String[] lines = ActorBehavior.wrapText(GameState.textTables[this.selected][i], 176 - 10 - 10);
                    int lineIndex = 0;

                    // The marker is drawn only if helpIcons has an entry for this item, that
                    // entry is not -1, and the item's first line is within the scrolled window.
                    if (this.selected < GameState.helpIcons.length
                            && GameState.helpIcons[this.selected].length > i
                            && GameState.helpIcons[this.selected][i] != -1
                            && row >= GameState.scrollOffset
                            && row < GameState.scrollOffset + this.visibleRows)
                        this.drawFrameOffset(graphics, 0, yPos + this.helpIconOffset, 5, GameState.helpIcons[this.selected][i]);
                    for (lineIndex = 0; lineIndex < lines.length; lineIndex++)
                    {
                        if (row >= GameState.scrollOffset && row < GameState.scrollOffset + this.visibleRows)
                        {
                            this.drawText(graphics, lines[lineIndex], 11, yPos, GameState.textColor);
                            yPos += GameState.lineHeight;
                        }
                        row++;
                    }
                }
                if (this.selected == 4) {
                    this.drawText(graphics, langTexts[54] + midlet.getAppProperty("MIDlet-Version"), 11, yPos, GameState.textColor);
                }

                if (((this.pressedKeys & 0xa0104) != 0) && row > this.visibleRows) {
                    if ((this.pressedKeys & 0x20004) != 0) {
                        GameState.scrollOffset--;
                        if (GameState.scrollOffset < 0) {
                            GameState.scrollOffset = 0;
                        }
                    } else {
                        GameState.scrollOffset++;
                        // Clamps so the last visible row stays at the final wrapped line;
                        // row counts every wrapped line across all items, including lines
                        // scrolled out of view.
                        if (GameState.scrollOffset >= row - this.visibleRows) {
                            GameState.scrollOffset = row - this.visibleRows;
                        }
                    }
                }
                yPos = 220 - GameState.footerHeight;
                this.drawText(graphics, (this.selected < 9 ? " " : "") + (this.selected + 1) + "/" + GameState.textTables.length, 0, yPos, GameState.textColor);
                int selectorHeight = (GameState.lineHeight - 10) / 2;
                if (selectorHeight < 0)
                {
                    selectorHeight = 0;
                }
                this.drawFrameOffset(graphics, 64 - ((this.pressedKeys & 0x10010) != 0 ? 2 : 0), 210 - selectorHeight + 4 - 1, 6, 1);
                if (GameState.scrollOffset > 0)
                {
                    this.drawFrameOffset(graphics, 76, 210 - selectorHeight - ((this.pressedKeys & 0x20004) != 0 ? 2 : 0) + 4 - 1, 6, 0);
                }
                if (row - 1 >= this.visibleRows && GameState.scrollOffset != row - this.visibleRows)
                {
                    this.drawFrameOffset(graphics, 88, 210 - selectorHeight + ((this.pressedKeys & 0x80100) != 0 ? 2 : 0) + 4 - 1, 6, 2);
                }
                this.drawFrameOffset(graphics, 100 + ((this.pressedKeys & 0x140060) != 0 ? 2 : 0), 210 - selectorHeight + 4 - 1, 6, 3);
                if ((this.pressedKeys & 0x400000) != 0)
                {
                    setState(0);
                }
            }
            else if (this.screenId == 4)
            {
                graphics.setColor(GameState.backgroundColor);
                this.fillRect(graphics, 0, 0, 176, 220);
                graphics.drawImage(this.images[1], 0, 0, 0);
                String label;
                if (GameState.continueFlag == 0)
                    label = langTexts[73];
                else
                    label = langTexts[74];
                drawFontText(graphics, 0, label, (176 - getStringWidth(0, label)) / 2, 91, 0);
                for (int i = 0; i < GameState.saveSlots.length; i++)
                {
                    if (GameState.saveSlots[i] == 0)
                        label = langTexts[72];
                    else
                        label = langTexts[9] + " " + GameState.saveSlots[i] / 7 + "-" + GameState.saveSlots[i] % 7;
                    drawFontText(graphics, 0, label, (176 - getStringWidth(0, label)) / 2, 91 + (i + 2) * 12, 0);
                    if (GameState.slotIndex == i)
                        this.drawFrameOffset(graphics, (176 - getStringWidth(0, label)) / 2 - 10 - 4, 91 + (i + 2) * 12 + 5, 6, 4);
                }
                int minIndex = 0;
                int maxIndex = GameState.saveSlots.length - 1;
                if ((this.pressedKeys & 0xa0104) != 0)
                {
                    if ((this.pressedKeys & 0x20004) != 0)
                        GameState.slotIndex = GameState.slotIndex - 1;
                    else
                        GameState.slotIndex = GameState.slotIndex + 1;
                    if (GameState.slotIndex < minIndex)
                        GameState.slotIndex = maxIndex;
                    if (GameState.slotIndex > maxIndex)
                        GameState.slotIndex = minIndex;
                }
                if ((this.pressedKeys & 0x700020) != 0)
                {
                    if ((this.pressedKeys & 0x400000) != 0)
                    {
                        // With continueFlag 0 (the save path) cancelling goes back to state 5.
                        // Otherwise it leaves for the 196608 mode.
                        if (GameState.continueFlag == 0)
                        {
                            setState(5);
                            GameState.slotIndex = 0;
                            return true;
                        }
                        changeMode(196608);
                        setState(0);
                        this.inMenu = false;
                        GameState.isInGame = false;
                        GameState.slotIndex = 0;
                        return true;
                    }
                    if (GameState.continueFlag == 0)
                    {
                        GameState.saveSlots[GameState.slotIndex] = this.stage;
                        buildSaveData();
                        saveGame(true, GameState.slotIndex);
                        changeMode(196608);
                        setState(0);
                        saveOptions();
                        this.inMenu = false;
                        GameState.isInGame = false;
                        GameState.slotIndex = 0;
                        return true;
                    }
                    if (GameState.saveSlots[GameState.slotIndex] == 0)
                        return true;
                    resetGame(true);
                    loadGame(GameState.slotIndex);
                    buildSaveData();
                    // The mode chosen depends on stage % 7, the same sub-number shown as the
                    // second part of a slot label.
                    changeMode(this.stage % 7 == 1 ? 131072 : 262144);
                    saveGame(true, GameState.slotIndex);
                    setState(0);
                    GameState.slotIndex = 0;
                }
            }
            else if (this.screenId == 5)
            {
                // Battle mode (gameMode 1) skips this prompt and goes straight back to the 196608
                // mode.
                if (this.gameMode == 1)
                {
                    changeMode(196608);
                    setState(0);
                    this.inMenu = false;
                    GameState.isInGame = false;
                    return true;
                }
                graphics.setColor(GameState.backgroundColor);
                this.fillRect(graphics, 0, 0, 176, 220);
                graphics.drawImage(this.images[1], 0, 0, 0);
                String[] items = {langTexts[51], langTexts[52]};
                this.drawMenu(graphics, items);
                if ((this.pressedKeys & 0x700020) != 0)
                    if ((this.pressedKeys & 0x400000) != 0 || this.selected != 0)
                    {
                        changeMode(196608);
                        this.inMenu = false;
                        GameState.isInGame = false;
                        setState(0);
                    }
                    else
                        setState(4);
            }
            else if (this.screenId == 10)
            {
                setState(4);
                GameState.continueFlag = 1;
            }
            else if (this.screenId == 8)
            {
                graphics.setColor(GameState.backgroundColor);
                this.fillRect(graphics, 0, 0, 176, 220);
                graphics.drawImage(this.images[1], 0, 0, 0);
                int[] names = {37, 38, 39, 40, 41};
                int[] fieldNames = {42, 43, 44};
                if ((this.pressedKeys & 0xa0104) != 0)
                {
                    int directedChange = (this.pressedKeys & 0x20004) != 0 ? -1 : 1;
                    this.selected = (this.selected + directedChange + names.length) % names.length;
                }
                if ((this.pressedKeys & 0x50050) != 0)
                {
                    int directedChange = (this.pressedKeys & 0x10010) != 0 ? -1 : 1;
                    switch (this.selected)
                    {
                        case 0 :
                            this.winsNeeded = (this.winsNeeded + directedChange + 5 - 1) % 5 + 1;
                            break;

                        case 1 :
                            this.timeHalf = (this.timeHalf + directedChange + 19 - 1) % 19 + 1;
                            break;

                        case 2 :
                            this.playerCount = 2 + (this.playerCount + directedChange + 3 - 2) % 3;
                            break;

                        case 3 :
                            this.extraHits = (this.extraHits + directedChange + 10) % 10;
                            break;

                        case 4 :
                            this.battleField = (this.battleField + directedChange + 6 - 1) % 3 + 1;
                            break;
                    }
                }
                for (int i = 0; i < names.length; i++)
                {
                    int optionY = 104 + i * 12;
                    drawFontText(graphics, 0, langTexts[names[i]], 22, optionY, 0);
                    if (i == this.selected)
                        this.drawFrameOffset(graphics, 10, optionY + 5, 6, 4);
                    String value = "";
                    switch (i)
                    {
                        case 0 :
                            value = "" + this.winsNeeded;
                            break;

                        case 1 :
                            value = this.timeHalf / 2 + (this.timeHalf % 2 == 0 ? ":00" : ":30");
                            break;

                        case 2 :
                            value = "" + this.playerCount;
                            break;

                        case 3 :
                            value = "" + this.extraHits;
                            break;

                        case 4 :
                            value = langTexts[fieldNames[this.battleField - 1]];
                            break;
                    }
                    int valueX = 176 - getStringWidth(0, value) - 5;
                    drawFontText(graphics, 0, value, valueX, optionY, 0);
                    if (i == 3)
                        this.drawFrameOffset(graphics, valueX - 10 - 2, optionY + 5, 5, 4);
                }
                if ((this.pressedKeys & 0x300020) != 0)
                {
                    this.resetGame(true);
                    changeMode(65536);
                    setState(0);
                    return true;
                }
                if ((this.pressedKeys & 0x400000) != 0)
                {
                    setState(0);
                }
            }
            else if (this.screenId == 12)
            {
                showMessage(graphics, "The game is terminated");
                if ((this.pressedKeys & 0x300020) != 0)
                    BomberMan3D.getInstance().quit();
            }
            else if (this.screenId == 13)
            {
                String[] items = {langTexts[45], langTexts[46]};
                graphics.setColor(GameState.backgroundColor);
                this.fillRect(graphics, 0, 0, 176, 220);
                graphics.drawImage(this.images[1], 0, 0, 0);
                this.drawMenu(graphics, items);
                if ((this.pressedKeys & 0x700020) != 0)
                    if ((this.pressedKeys & 0x400000) != 0 || this.selected != 0)
                    {
                        setState(0);
                    }
                    else
                    {
                        this.closingFrame = 0;
                        setState(0);
                        changeMode(458752);
                        this.playClosingAnimation(graphics);
                    }
            }
            else if (this.screenId == 14)
            {
                this.drawMenu(graphics, this.messages);
                if ((this.pressedKeys & 5242912) != 0)
                    setState(0);
            }
        }
        return true;
    }

    public final void showMessage(Graphics gr, String message)
    {
        System.out.println("System Message Window" + message);
    }

    public final void showNotify()
    {
        if (GameState.isInGame)
            setState(2);
        this.frameCount = 0;
        GameState.pendingTick = 0;
    }

    public final void hideNotify()
    {
        this.stopAllSounds();
    }

    /**
     * 리소스 파일에서 이미지 개수와 각 이미지 데이터를 읽어 배열에 채운다.
     */
    public final void loadImages(Image[] images, String resourceName, boolean persist)
    {
        if (images != null)
        {
            for (int i = 0; i < images.length; i++)
                images[i] = null;
            System.gc();
        }

        DataInputStream dis = null;
        try
        {
            dis = new DataInputStream(getClass().getResourceAsStream(resourceName));
            int count = dis.readInt();
            for (int i = 0; i < count; i++)
            {
                try
                {
                    int size = dis.readInt();
                    byte[] buffer = new byte[size];
                    dis.readFully(buffer);
                    images[i] = Image.createImage(buffer, 0, buffer.length);
                }
                catch (Exception e)
                {
                    System.out.println("ex load img: " + resourceName + " #" + i);
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("ex loading images: " + resourceName);
            e.printStackTrace();
        }
        // If the resource could not be opened, dis wraps no stream and close throws; that
        // exception is caught and ignored.
        try
        {
            dis.close();
        }
        catch (Exception ignored)
        {
        }
    }

    public final void loadClosingImages()
    {
        loadImages(this.closingImages, "/e.bin", false);
    }

    /**
     * 사각형을 세로 방향 색 그라데이션으로 채운다.
     */
    public final void fillGradient(Graphics graphics, int x, int y, int w, int h, int r1, int g1, int b1, int r2, int g2, int b2, int divisions)
    {
        int gradientR = 0;
        int gradientG = 0;
        int gradientB = 0;
        int step = h / divisions;
        int remainder = h - step * divisions;
        for (int i = 0; i < divisions; i++)
        {
            gradientR = r1 + (r2 - r1) * i / divisions;
            if (gradientR < 0)
                gradientR = 0;
            gradientG = g1 + (g2 - g1) * i / divisions;
            if (gradientG < 0)
                gradientG = 0;
            gradientB = b1 + (b2 - b1) * i / divisions;
            if (gradientB < 0)
                gradientB = 0;
            graphics.setColor(gradientR, gradientG, gradientB);
            if (i == 0)
                graphics.fillRect(x, y + i * step, w, step + remainder);
            else
                graphics.fillRect(x, y + i * step + remainder, w, step);
        }
    }

    /**
     * 종료 연출 애니메이션을 재생한 뒤 게임을 끝낸다.
     */
    public final void playClosingAnimation(Graphics graphics)
    {
        loadClosingImages();
        this.playSound(9);
        this.closingFrame = this.closingFrame + 1;
        // closingFrame is bumped once before the loop and again each pass, so starting from 0 the
        // loop draws frames 2 through 10 (9 frames at 140 ms each) and then quits the application.
        while (this.closingFrame < 10)
        {
            this.closingFrame = this.closingFrame + 1;
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, 176, 220);
            fillGradient(graphics, 0, getHeight() * 2 / 3, 176, 74, 255, 255, 255, 150, 150, 180, getHeight() / 3);
            int[] frames = {0, 1, 2, 1};
            int[] offsets = {-14, 11, -19, 19, -25, 34, -19, 19};
            // Frame and offset pairs share the index closingFrame % 4; offsets holds an (x, y) pair
            // per frame, so frame 2 uses offsets[4] = -25 and offsets[5] = 34, drawn relative to
            // the base image at (62, 51).
            graphics.drawImage(this.closingImages[1 + frames[this.closingFrame % frames.length]], 62 + offsets[2 * (this.closingFrame % frames.length)], 51 + offsets[2 * (this.closingFrame % frames.length) + 1], Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.closingImages[0], 62, 51, Graphics.TOP | Graphics.LEFT);
            try
            {
                Thread.sleep(140L);
            }
            catch (Exception ignored)
            {
            }
            this.refreshScreen();
        }
        this.stopAllSounds();
        BomberMan3D.getInstance().quit();
    }


	public final void loadStage() throws Exception {
		// Reset
		for (int i = 8; i < 120; ++i)
			clearTexture(i);
		for (int i = 0; i < 14; ++i)
			clearModelSlot(i);
		System.gc();
		// Init theme
		int sceneryStage = stage;
		if (stage >= 28) {
			sceneryStage = sceneryStages[stage % 7];
		}
		if (gameMode == 1) {
			for (int i = 0; i < playerCount; ++i)
				loadActorResources(10 + i);
		}
		// Init slots
		for (int i = 0; i < characters.length; ++i)
			resetActor(characters[i]);
		for (int i = 0; i < blasts.length; ++i)
			resetActor(blasts[i]);
		for (int i = 0; i < bombs.length; ++i)
			resetActor(bombs[i]);
		for (int i = 0; i < enemies.length; ++i)
			resetActor(enemies[i]);
		for (int i = 0; i < gimmicks.length; ++i)
			resetActor(gimmicks[i]);
		for (int i = 0; i < projectiles.length; ++i)
			resetActor(projectiles[i]);
		for (int i = 0; i < effectPool.length; ++i)
			resetActor(effectPool[i]);
		for (int i = 0; i < popups.length; ++i)
			resetActor(popups[i]);
		for (int i = 0; i < goals.length; ++i)
			resetActor(goals[i]);
		for (int i = 0; i < props.length; ++i)
			resetActor(props[i]);
		// Init stage
		player[0] = 0;
		player[2] = player[4] = 128;
		frame = 0;
		stageFlags = 0;
		// The fast key (16) and the new-record tag (0x20) hold for one stage or round.
		gameFlags &= ~0x30;
		theme = themes[sceneryStage / 7];
		themeOffset = sceneryStage / 7 * 3;
		if (gameMode == 1)
			timeLeft = timeHalf * 30 * 30;
		else
			timeLeft = 10800;
		// Load from storage
		DataInputStream stream;
		// Stage files are grouped seven stages per resource, so stage/7 picks the file and stage%7
		// the entry within it.
		stream = new DataInputStream(openResource(700 + stage / 7));
		stream.skipBytes(stage % 7 * 4);
		// The header holds one int offset per stage; after skipping stage%7 of them and reading
		// one, this jumps to that absolute offset, e.g. stage%7=2 has consumed 12 bytes, so skip
		// offset-8-4.
		stream.skipBytes(stream.readInt() - stage % 7 * 4 - 4);
		for (int i = 0; i < header.length; ++i)
			header[i] = stream.readByte();
		stream.readShort();
		stream.readInt();
		stream.readInt();
		stream.readInt();
		mapWidth = stream.readInt();
		mapHeight = stream.readInt();
		heights = new byte[mapWidth * mapHeight * 4];
		stream.readFully(heights);
		// Init tiles
		tiles = new int[mapWidth * mapHeight][8];
		for (int by = 0; by < mapHeight; ++by) {
			for (int bx = 0; bx < mapWidth; ++bx) {
				tiles[bx + by * mapWidth][1] = sampleHeight(bx * 256 + 128, by * 256 + 128);
				tiles[bx + by * mapWidth][3] = -1;
				if (heights[(bx + by * mapWidth) * 4] == -1) {
					tiles[bx + by * mapWidth][0] = 1;
					for (int i = 0; i < 4; ++i)
						heights[(bx + by * mapWidth) * 4 + i] = 0;
				} else if ((bx & 1) == 1 && (by & 1) == 1) {
					tiles[bx + by * mapWidth][0] = 4;
				} else {
					if (stage % 7 != 0)
						tiles[bx + by * mapWidth][0] = 2;
					else
						tiles[bx + by * mapWidth][0] = 0;
				}
			}
		}
		// Load spawns
		spawns = new int[stream.readInt()][6];
		for (int i = 0; i < spawns.length; ++i) {
			spawns[i][0] = stream.readByte();
			spawns[i][1] = stream.readByte();
			spawns[i][2] = stream.readByte();
			spawns[i][3] = stream.readByte();
			spawns[i][4] = stream.readUnsignedShort();
			spawns[i][5] = stream.readByte();
			stream.readByte();
			int x = spawns[i][0];
			int z = spawns[i][1];
			int type = spawns[i][4] & 0xFF;
			switch (spawns[i][4] & 0xFF00) {
			case 0x100:
				// In mode 1 only the first playerCount units are placed; the rest keep their reset
				// state.
				if (gameMode == 1 && type >= playerCount)
					continue;
				characters[type][0] = type;
				characters[type][2] = x * 256 + 128;
				characters[type][4] = z * 256 + 128;
				characters[type][3] = sampleHeight(characters[type][2], characters[type][4]);
				break;
			case 0x200:
				initSlot(x, z, type);
				tiles[x + z * mapWidth][0] = 0;
				break;
			case 0x300:
				spawnActor(x, z, type);
				loadEnemyResources(type);
				tiles[x + z * mapWidth][0] = 0;
				break;
			case 0x400:
				spawnActor(x, z, 20 + type);
				loadEnemyResources(20 + type);
				if (20 + type == 22) {
					spawnActor(x - 6, z + 2, 23);
					spawnActor(x + 6, z + 2, 24);
				}
				break;
			case 0x600:
				if (!isInBounds(x, z) || tiles[x + z * mapWidth][0] != 2)
					continue;
				tiles[x + z * mapWidth][3] = type;
				spawns[i][4] = 0;
				break;
			case 0x700:
				spawnGimmick(x, z, spawns[i][2], spawns[i][3], (-type & 3) * 1024, type >> 2, i);
				loadActorResources(70 + (type >> 2));
				switch (type >> 2) {
				case 10:
					loadModelSlot(5);
					break;
				case 11:
					loadModelSlot(6);
					break;
				case 13:
					loadModelSlot(7);
					break;
				}
				break;
			case 0x800:
				for (int by = spawns[i][1]; by < spawns[i][1] + spawns[i][3]; ++by)
					for (int bx = spawns[i][0]; bx < spawns[i][0] + spawns[i][2]; ++bx)
						tiles[bx + by * mapWidth][0] = 1;
				break;
			case 0x900:
				// Only the first free prop slot is used; if none is free the spawn is dropped.
				for (int j = 0; j < props.length; ++j) {
					if (props[j][0] != -1)
						continue;
					props[j][0] = type / 4;
					props[j][8] = (-type & 3) * 1024;
					props[j][2] = x * 256 + 128;
					props[j][4] = z * 256 + 128;
					props[j][3] = sampleHeight(props[j][2], props[j][4]);
					loadModelSlot(9 + props[j][0]);
					break;
				}
				break;
			}
		}
		stream.close();
		// Init slots
		for (int i = 0; i < characters.length; ++i) {
			if (characters[i][0] == -1)
				continue;
			characters[i][16] = -1;
			characters[i][23] = -1;
			characters[i][24] = 0;
			characters[i][26] = 0;
			for (int j = 27; j < 35; ++j)
				characters[i][j] = 0;
			if (gameMode == 1) {
				characters[i][8] = 2048;
				resetPowerUps(characters[i]);
				if (characters[i] == player)
					characters[i][22] = extraHits;
				// Swaps this unit's position with a random later unit, e.g. i=1 and playerCount=4
				// picks j in 1..3, shuffling start points in mode 1.
				final int j = randomInt(playerCount - i) + i;
				if (characters[j] != characters[i] && characters[j][0] != -1) {
					int x = characters[j][2];
					int y = characters[j][3];
					int z = characters[j][4];
					characters[j][2] = characters[i][2];
					characters[j][3] = characters[i][3];
					characters[j][4] = characters[i][4];
					characters[i][2] = x;
					characters[i][3] = y;
					characters[i][4] = z;
				}
			}
			for (int z = (characters[i][4] >> 8) - 1; z <= (characters[i][4] >> 8) + 1; ++z) {
				for (int x = (characters[i][2] >> 8) - 1; x <= (characters[i][2] >> 8) + 1; ++x) {
					if (!isInBounds(x, z) || tiles[x + z * mapWidth][0] != 2)
						continue;
					tiles[x + z * mapWidth][0] = 0;
				}
			}
		}
		for (int bz = 0; bz < mapHeight; ++bz) {
			for (int bx = 0; bx < mapWidth; ++bx) {
				if (tiles[bx + bz * mapWidth][0] != 0 && tiles[bx + bz * mapWidth][0] != 2)
					continue;
				for (int j = 0; j < 4; ++j) {
					int[] dir = directions[j];
					int gx = bx + dir[0];
					int gz = bz + dir[1];
					if (!isInBounds(gx, gz))
						continue;
					if (isLineBlocked(bx, bz, gx, gz) && tiles[gx + gz * mapWidth][1] < tiles[bx + bz * mapWidth][1] + 384) {
						if (tiles[gx + gz * mapWidth][0] == 2)
							tiles[gx + gz * mapWidth][0] = 0;
						if (tiles[bx + bz * mapWidth][1] < tiles[gx + gz * mapWidth][1] + 384)
							continue;
						int fx = gx + dir[0];
						int fz = gz + dir[1];
						if (isInBounds(fx, fz) && tiles[fx + fz * mapWidth][0] == 2)
							tiles[fx + fz * mapWidth][0] = 0;
						gx = gx + dir[1];
						gz = gz + dir[0];
						if ((gx & 1) == 1 && (gz & 1) == 1) {
							gx = gx + dir[0];
							gz = gz + dir[1];
						}
						if (!isInBounds(gx, gz) || tiles[gx + gz * mapWidth][0] != 0) {
							if (!isInBounds(gx, gz) || tiles[gx + gz * mapWidth][0] != 2) {
								gx -= dir[1] * 2;
								gz -= dir[0] * 2;
							}
							if (isInBounds(gx, gz) && tiles[gx + gz * mapWidth][0] == 2)
								tiles[gx + gz * mapWidth][0] = 0;
						}
					}
				}
			}
		}
		buildTileFlags();
		for (int i = 0; i < spawns.length; ++i) {
			if ((spawns[i][4] & 0xff00) != 0x600)
				continue;
			for (int j = 0; j < 100; ++j) {
				int bx = randomInt(mapWidth);
				int bz = randomInt(mapHeight);
				if (tiles[bx + bz * mapWidth][0] != 2 || tiles[bx + bz * mapWidth][3] != -1)
					continue;
				tiles[bx + bz * mapWidth][3] = spawns[i][4] & 0xff;
				break;
			}
		}
		// Randomize
		softBlockCount = 0;
		// Stages that are multiples of seven keep every kind-2 tile.
		if (stage % 7 != 0) {
			int openCount = 0;
			for (int i = 0; i < mapWidth * mapHeight; ++i) {
				if (tiles[i][0] == 2)
					++softBlockCount;
				if (tiles[i][0] == 0) {
					++openCount;
				}
			}
			// Leaves kind-2 tiles at 20% of all open-or-kind-2 tiles, 40% from stage 28; e.g.
			// openCount=60 and softBlockCount=40 before stage 28 gives toOpen=40-20=20 to open.
			int toOpen = softBlockCount - (openCount + softBlockCount) * (stage < 28 ? 20 : 40) / 100;
			for (int i = 0; i < toOpen; ++i) {
				// Each removal gets up to 100 random tries, so fewer than toOpen tiles may be opened.
				for (int j = 0; j < 100; ++j) {
					int bx = randomInt(mapWidth);
					int bz = randomInt(mapHeight);
					if (tiles[bx + bz * mapWidth][0] != 2 || tiles[bx + bz * mapWidth][3] != -1)
						continue;
					tiles[bx + bz * mapWidth][0] = 0;
					--softBlockCount;
					break;
				}
			}
		}
		// Load model
		System.out.println("Load model");
		loadModel(13, 400 + sceneryStage, -1, 500 + sceneryStage / 7);
		if (!hasResource(600 + sceneryStage)) {
			objects = new int[0][17];
		} else {
			loadActorResources(20 + sceneryStage / 7 - 1);
			DataInputStream stream1 = new DataInputStream(openResource(600 + sceneryStage));
			objects = new int[stream1.readInt()][17];
			int[] data = new int[objects.length * 8];
			frameData[26] = data;
			for (int i = 0; i < objects.length; ++i) {
				data[i * 8 + 0] = 20 + sceneryStage / 7 - 1;
				data[i * 8 + 1] = stream1.readShort();
				data[i * 8 + 2] = stream1.readShort();
				data[i * 8 + 3] = stream1.readShort();
				data[i * 8 + 4] = stream1.readShort();
				data[i * 8 + 5] = stream1.readShort();
				data[i * 8 + 6] = stream1.readShort();
				data[i * 8 + 7] = 0;
				objects[i][0] = i;
				objects[i][2] = stream1.readShort();
				objects[i][3] = stream1.readShort();
				objects[i][4] = stream1.readShort();
			}
			stream1.close();
		}
		camX = player[2];
		camY = player[3];
		camZ = player[4];
		updateCamera(player[2], player[3], player[4]);
		System.gc();
	}

	public final void renderFloor(Graphics3D g, boolean light) {
		final int lift = light ? 0x10 : 0;
		final int shade = light ? 0x40 : 0x80;
		int n = 0;
		for (int bz = 0; bz < mapHeight; ++bz) {
			int[] vertices;
			vertices = new int[mapWidth * 4 * 3];
			int[] colors = new int[mapWidth];
			int vi = 0;
			for (int bx = 0; bx < mapWidth; ++bx) {
				final int[] tile = tiles[bx + bz * mapWidth];
				int c;
				c = Math.min(
						(heights[n + 0] + heights[n + 1] + heights[n + 2] + heights[n + 3]) * 4 + shade, 255)
						* (tile[0] != 1 && tile[0] != 4 ? 256 : 65536);
				colors[vi / 12] = c;
				vertices[vi++] = (bx + 0) * 256 + 8;
				vertices[vi++] = heights[n + 0] * 128 + lift;
				vertices[vi++] = (bz + 0) * 256 + 8;
				vertices[vi++] = (bx + 1) * 256 - 8;
				vertices[vi++] = heights[n + 1] * 128 + lift;
				vertices[vi++] = (bz + 0) * 256 + 8;
				vertices[vi++] = (bx + 1) * 256 - 8;
				vertices[vi++] = heights[n + 3] * 128 + lift;
				vertices[vi++] = (bz + 1) * 256 - 8;
				vertices[vi++] = (bx + 0) * 256 + 8;
				vertices[vi++] = heights[n + 2] * 128 + lift;
				vertices[vi++] = (bz + 1) * 256 - 8;
				n += 4;
			}
			layout.setAffineTrans(cameraTrans);
			g.renderPrimitives(null, 0, 0, layout, effect, 0x4000400 | (light ? 64 : 0), mapWidth,
					vertices, new int[mapWidth * 4 * 3], colors, new int[mapWidth]);
		}
	}

	public final void renderObjects(Graphics3D g) {
		final int znear = Math.max(0, (camZ - 3072) >> 8);
		final int zfar = Math.min(mapHeight, (camZ + 2048) >> 8);
		final int xnear = Math.max(0, (camX - 3072) >> 8);
		final int xfar = Math.min(mapWidth, (camX + 2048) >> 8);
		for (int i = 0; i < objects.length; ++i) {
			final int[] object = objects[i];
			if (object[2] >= camX - 3072 && object[2] <= camX + 2048 && object[4] >= camZ - 3072
					&& object[4] <= camZ + 2048) {
				addSprite(object[2], object[3] + 128, object[4], 0, 128, -64 - i, 26, object[0], 0, 4096, 4096, 0);
			}
		}
		for (int i = 0; i < props.length; ++i) {
			if (props[i][0] == -1 || props[i][2] < camX - 3072 || props[i][2] > camX + 2048
					|| props[i][4] < camZ - 3072 || props[i][4] > camZ + 2048)
				continue;
			renderFigure(g, props[i][2], props[i][3], props[i][4], props[i][8] + 2048, 0, 0, 4096,
					4096, 4096, 9 + props[i][0], 0, 0);
		}
		for (int bz = znear; bz < zfar; ++bz) {
			for (int bx = xnear; bx < xfar; ++bx) {
				final int[] tile = tiles[bx + bz * mapWidth];
				int h = tile[1];
				int sx = 4096;
				int sy = 4096;
				int kind, pose;
				if (tile[0] == 2) {
					kind = 21;
					pose = 0;
					if (tile[5] > 0 && (pose = 1 + tile[5] * 4 / 30) >= 3)
						continue;
					pose += themeOffset;
				} else if (tile[0] == 3) {
					if (tile[5] > 0)
						continue;
					kind = 22;
					pose = tile[3];
					if (tile[2] < 15) {
						h += 128 * Util3D.sin(tile[2] * 1024 / 15) >> 12;
						final int s = 15 - tile[2];
						sx = 4096 - Util3D.sin(tile[2] * 4096 / 15) * s / 15;
						sy = 4096 - Util3D.cos(tile[2] * 4096 / 15) * s / 15;
					} else
						h += 128;
					h += 128;
				} else
					continue;
				h += 128;
				addSprite(bx * 256 + 128, h, bz * 256 + 128, 0, 0, -64, kind, pose, 0, sx, sy, 0);
			}
		}
		for (int i = 0; i < bombs.length; ++i) {
			if (bombs[i][0] == -1 || (bombs[i][1] & 1) == 0)
				continue;
			int anim = (frameCounter * 4 / 30) & 3;
			if ((bombs[i][1] & (1 << 3)) != 0)
				anim = 0;
			addSprite(bombs[i][2], bombs[i][3] + 128, bombs[i][4], 0, 0, -80, 23, bombs[i][0] * 4 + anim,
					0, 4096, 4096, 0);
		}
	}



    public final void drawBlastTiles(Graphics3D g3d) {
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                int intensity = tiles[x + y * mapWidth][4];
                if (intensity != 0) {
                    addSprite(x * 256 + 128, tiles[x + y * mapWidth][1] + 128, y * 256 + 128, 0, 0, -128, 30, 5 - Math.min((intensity - 1) * 6 / 30, 5), 1, 8192, 8192, 0);
                }
            }
        }
    }

    public final void drawEnemy(Graphics3D g3d, int[] enemy) {
        if (enemy[0] != -1 && (enemy[1] & 0x0001) != 0) {
            int fig = 0;
            int pose = 0;
            int animPos = 0;
            int sx = 4096;
            int sy = 4096;

            // The alternate texture is used only when the enemy asks for it and blinkPhase is on;
            // it is put back right after rendering.
            int flashing = (enemy[12] != 0 && blinkPhase) ? 1 : 0;

            if ((enemy[1] & 0x0080) != 0) {    // 3D表示
                int px = enemy[2];
                int py = enemy[3];
                int pz = enemy[4];

                int dir = enemy[15] + 2048;
                int ry = 0;

                switch (enemy[0]) {
                    case 20:
                    {
                        fig = 0;
                        switch (enemy[9]) {
                            case 10:
                                pose = 2;
                                // animPos is the animation position within the range that getFrameCount
                                // returns for this pose, scaled by how far the enemy has run out
                                // of its duration enemy[11].
                                animPos = enemy[10] * getFrameCount(0, pose) / enemy[11];
                                break;
                            case 2:
                                pose = 1;
                                animPos = enemy[10] * 2 * getFrameCount(0, pose) / enemy[11];
                                break;
                            case 3:
                            case 40:
                                pose = 3;
                                animPos = (enemy[10] - 7) * 3 * getFrameCount(0, pose) / enemy[11];
                                break;
                            case 41:
                                pose = 4;
                                animPos = enemy[10] * 2 * getFrameCount(0, pose) / enemy[11];
                                break;
                            default:
                                pose = 0;
                                animPos = (frameCounter & 0x1f) * getFrameCount(0, pose) / 32;
                        }
                    }
                    break;
                    case 21:
                    {
                        fig = 1;
                        switch (enemy[9]) {
                            case 2:
                                pose = 1;
                                animPos = enemy[10] * 2 * getFrameCount(1, pose) / enemy[11];
                                break;
                            case 51:
                                pose = 6;
                                animPos = enemy[10] * getFrameCount(1, pose) / enemy[11];
                                break;
                            case 52:
                                pose = 4;
                                animPos = enemy[10] * getFrameCount(1, pose) / enemy[11];
                                break;
                            case 53:
                                pose = 3;
                                animPos = enemy[10] * getFrameCount(1, pose) / enemy[11];
                                break;
                            case 54:
                                pose = 5;
                                animPos = enemy[10] * getFrameCount(1, pose) / enemy[11];
                                break;
                            case 10:
                                pose = 2;
                                animPos = enemy[10] * getFrameCount(1, pose) * 4 / 3 / enemy[11];
                                break;
                            default:
                                pose = 0;
                                if ((enemy[1] & 0x1000) != 0) {
                                    animPos = (frameCounter & 0x0f) * getFrameCount(1, pose) / 16;
                                } else {
                                    animPos = (frameCounter & 0x1f) * getFrameCount(1, pose) / 32;
                                }
                        }
                    }
                    break;
                    case 22:
                    {
                        fig = 2;
                        switch (enemy[9]) {
                            case 2:
                                pose = 1;
                                animPos = enemy[10] * 2 * getFrameCount(2, pose) / enemy[11];
                                break;
                            default:
                                pose = 0;
                                animPos = (frameCounter & 0x3f) * getFrameCount(2, pose) / 64;
                        }
                    }
                    break;
                    case 23:
                    {
                        fig = 4;
                        py += 256; ry = -256;
                        switch (enemy[9]) {
                            case 64:
                                pose = 1;
                                dir += Math.min(Math.min(enemy[10], enemy[11] - enemy[10]), 16) * 4096 / 256;
                                animPos = Math.min(Math.min(enemy[10], enemy[11] - enemy[10]), 16) * getFrameCount(4, pose) / 48;
                                break;
                            default:
                                pose = 0;
                                animPos = (frameCounter & 0x3f) * getFrameCount(4, pose) / 64;
                                // The default pose sways in a full sine cycle every 64 frames, in
                                // step with animPos.
                                ry -= Util3D.sin(((frameCounter & 0x3f) * 4096 / 64)) / 128;
                                dir += Util3D.cos(((frameCounter & 0x3f) * 4096 / 64)) / 128;
                        }
                    }
                    break;
                    case 24:
                    {
                        fig = 3;
                        py += 256;
                        switch (enemy[9]) {
                            case 65:
                                pose = 1;
                                ry = -256 + Math.min(Math.min(enemy[10], enemy[11] - enemy[10]), 16) * 4096 / 256;
                                animPos = Math.min(Math.min(enemy[10], enemy[11] - enemy[10]), 16) * getFrameCount(3, pose) / 48;
                                break;
                            default:
                                pose = 0;
                                animPos = (frameCounter & 0x3f) * getFrameCount(3, pose) / 64;
                                ry = -256 - Util3D.sin(((frameCounter & 0x3f) * 4096 / 64)) / 128;
                                dir -= Util3D.cos(((frameCounter & 0x3f) * 4096 / 64)) / 128;
                        }
                    }
                    break;
                    default:
                        return;
                }
                if (flashing != 0) {
                    figures[fig].setTexture(spriteTextures[3]);
                }
                renderFigure(g3d, px, py, pz, dir, ry, 0, 4096, sx, sy, fig, pose, animPos);
                if (flashing != 0 || (enemy[1] & 0x1000) != 0 && blinkPhase) {
                    figures[fig].setTexture(modelTextures[fig]);
                }
                if (enemy[0] == 23 && enemy[9] == 64 && enemy[10] < 30 && (enemy[10] < 15 || blinkPhase)) {
                    setFogLevel(g3d, 4096);
                    // The ring shrinks from 768 as enemy[10] moves toward 30 and never becomes
                    // smaller than 256.
                    int s = Math.max(768 - 1536 * enemy[10] / 30, 256);
                    drawRing(g3d, player[2], sampleHeight(player[2], player[4]) + 128, player[4], s, s * 3 / 4, 0, 3, frameCounter / 2 & 31, 16, Util3D.sin(2048 * enemy[10] / 30));
                    setTintLevel(g3d, 4096);
                }
            } else {    // スプライト
                // Maps the enemy's heading plus the view phase to one of four facing columns: a
                // quarter turn is 1024 of the 4096 full circle, so adding 512 rounds to the
                // nearest column and "& 3" wraps it, e.g. (3600 + 0 + 512) * 4 >> 12 = 4.
                int facing = (enemy[8] + yawAngle + 512) * 4 >> 12 & 3;

                if (enemy[9] == 2) {
                    // Type 2 uses its own row starting at frame 16; the Math.min keeps the index
                    // at 19 at most even when enemy[10] reaches enemy[11] or beyond, e.g. 8 * 8
                    // / 8 = 8 becomes 3.
                    pose = 16 + Math.min(enemy[10] * 8 / enemy[11], 3);
                } else if ((enemy[1] & 0x0800) != 0) {
                    pose = facing + (enemy[10] * 10 / 30 & 3) * 4;
                } else {
                    pose = facing + (enemy[10] * 5 / 30 & 3) * 4;
                }
                switch (enemy[0]) {
                    case 4:
                    {
                        if (enemy[16] != -1 && bombs[enemy[16]][0] != -1) {
                            int[] bomb = bombs[enemy[16]];
                            addSprite(bomb[2], bomb[3], bomb[4], 0, -64, -160, 23, bomb[0] * 4, 0, 4096, 4096, 0);
                        }
                        if (enemy[9] == 3 && enemy[10] > enemy[11]) {
                            // Rows 20 and up hold the attack frames; the nearer of "time since
                            // enemy[11]" and "time until enemy[11] + 60" picks the row, so the
                            // animation rises to row 3 and falls back symmetrically.
                            pose = facing + 20 + Math.min(Math.min(enemy[11] + 60 - enemy[10], enemy[10] - enemy[11]) / 4, 3) * 4;
                        }
                    }
                    break;
                    case 5:
                    {
                        if (enemy[9] == 3 && enemy[10] >= 15 && enemy[10] < enemy[11] - 15) {
                            pose = facing + 20 + enemy[10] % 4 * 4;
                            // The beam grows from 128 by 1024 every 60 ticks after tick 15; the
                            // condition above stops it 15 ticks before enemy[11].
                            int len = (enemy[10] - 15) * 1024 / 60 + 128;
                            int dx = -Util3D.sin(enemy[8]) >> 12;
                            int dz = -Util3D.cos(enemy[8]) >> 12;
                            int bx = enemy[2] + dx * 128;
                            int by = enemy[3] + 192;
                            int bz = enemy[4] + dz * 128;
                            int ex = enemy[2] + len * dx;
                            int ez = enemy[4] + len * dz;
                            int ox = 64 * dz;
                            int oz = 64 * dx;
                            // two parallel beams, one on each side
                            drawBeam(g3d, bx + ox, by, bz + oz, ex + ox, sampleHeight(ex + ox, ez + oz), ez + oz, 16 + randomInt(16), 0);
                            drawBeam(g3d, bx - ox, by, bz - oz, ex - ox, sampleHeight(ex - ox, ez - oz), ez - oz, 16 + randomInt(16), 0);
                        }
                    }
                    break;
                    case 7:
                    {
                        if (enemy[16] != -1 && bombs[enemy[16]][0] != -1) {
                            // dif runs from 0 to 4096 over ten ticks starting at enemy[11] + 7
                            // and blends the follow sprite from the source toward this enemy;
                            // dif2 * dif / 16384 adds an arc that peaks at 256 halfway, e.g. 2048
                            // * 2048 / 16384 = 256.
                            int dif = Math.max(4096 * (enemy[10] - enemy[11] - 7) / 10, 0);
                            int dif2 = 4096 - dif;
                            int[] bomb = bombs[enemy[16]];
                            addSprite((bomb[2] * dif2 + enemy[2] * dif) >> 12,
                                    ((bomb[3] * dif2 + enemy[3] * dif) >> 12) + (dif2 * dif / 16384),
                                    (bomb[4] * dif2 + enemy[4] * dif) >> 12,
                                    0, -64, -160, 23, bomb[0] * 4, 0, dif2, dif2, 0);
                        }
                        if (enemy[9] == 3 && enemy[10] > enemy[11]) {
                            pose = facing + 20 + Math.min((enemy[10] - enemy[11]) / 4, 3) * 4;
                            if (enemy[10] >= enemy[11] + 15 && enemy[10] < enemy[11] + 30) {
                                // The squash and stretch fades linearly from 4096 to 0 across
                                // ticks enemy[11] + 15 to enemy[11] + 30, and sx and sy move in
                                // opposite directions so the sprite wobbles every 8 ticks.
                                int dif = (enemy[11] + 30 - enemy[10]) * 4096 / 30;
                                sx += dif * Util3D.sin(enemy[10] * 4096 / 8) >> 12;
                                sy -= dif * Util3D.sin(enemy[10] * 4096 / 8) >> 12;
                            }
                        }
                    }
                    break;
                    case 8:
                    {
                        if (enemy[9] == 3 && enemy[10] > enemy[11]) {
                            pose = facing + 20 + Math.min(Math.min(enemy[11] + 60 - enemy[10], enemy[10] - enemy[11]) / 4, 3) * 4;
                        }
                    }
                    break;
                    case 9:
                    {
                        if (enemy[9] == 3) {
                            if (enemy[10] < 15) {
                                pose = facing + 20 + Math.min(enemy[10] / 6, 1) * 4;
                            } else if (enemy[10] < enemy[11] + 15) {
                                pose = facing + 20 + 8;
                            } else {
                                pose = facing + 20 + 12;
                            }
                        }
                    }
                    break;
                    case 10:
                    {
                        if (enemy[9] == 11) {
                            if (enemy[10] < 30) {
                                pose = facing + 20 + Math.min(enemy[10] * 6 / 30, 2) * 4;
                            } else {
                                pose = facing + 20 + 12;
                            }
                        }
                    }
                    break;
                    case 11:
                    {
                        if (enemy[9] == 11 && enemy[10] >= 30 && enemy[10] < 46) {
                            pose = facing + 20 + (enemy[10] - 30) / 4 * 4;
                        }
                    }
                    break;
                    case 13:
                    {
                        if (enemy[16] != -1 && bombs[enemy[16]][0] != -1) {
                            int[] bomb = bombs[enemy[16]];
                            if (enemy[10] < enemy[11] + 7) {    // エフェクトを追従
                                addSprite(bomb[2], bomb[3], bomb[4], 0, -64, -160, 23, bomb[0] * 4, 0, 4096, 4096, 0);
                            } else {     // 残す
                                addSprite(enemy[2], enemy[3], enemy[4], 0, -320, -224, 23, bomb[0] * 4, 0, 4096, 4096, 0);
                            }
                        }
                        if (enemy[9] == 3 && enemy[10] > enemy[11]) {
                            if (enemy[10] < enemy[11] + 15) {
                                pose = facing + 20 + Math.min((enemy[10] - enemy[11]) / 4, 2) * 4;
                            } else {
                                pose = facing + 20 + 12;
                            }
                        }
                    }
                    break;
                    case 15:
                    {
                        if (enemy[9] == 10) {
                            if (enemy[10] >= 23 && enemy[10] < 39) {
                                pose = facing + 4;
                            } else if (enemy[10] >= 15 && enemy[10] < 47) {
                                pose = facing + 0;
                            } else {
                                pose = facing + 12;
                            }
                        }
                    }
                    break;
                    case 16:
                    case 17:
                    {
                        if (enemy[9] == 3 || enemy[9] == 4) {
                            if (enemy[10] >= 15 && enemy[10] < 15 + 30) {
                                if (enemy[9] == 3) {
                                    pose = 20 + (enemy[10] - 15) * 4 / 30;
                                } else {
                                    pose = 20 + (3 - (enemy[10] - 15) * 4 / 30);
                                }
                            } else {
                                pose = facing;
                            }
                        }
                        if (enemy[9] == 11 && enemy[10] >= 30 - 12) {
                            pose = facing + 24 + Math.min((enemy[10] - 30 + 12) / 4, 3) * 4;
                        }
                    }
                    break;
                    default:
                        break;
                }
                addSprite(enemy[2], enemy[3] + 128 + ((enemy[1] & 0x04) != 0 ? 256 : 0), enemy[4], 0, 128, enemy[9] == 2 ? -192 : -128, 90 + enemy[0], pose, flashing, sx, sy, 0);
            }
        }
    }

    public final void drawBeam(Graphics3D g3d, int x0, int y0, int z0, int x1, int y1, int z1, int width, int range) {
        int distX = x1 - x0;
        int distY = y1 - y0;
        int distZ = z1 - z0;
        int len = Util3D.sqrt(distX * distX + distY * distY + distZ * distZ);
        int num = len / 256 + 1;
        // The cross product of the beam direction with the view vector, divided by len, gives a
        // side vector of about the view vector's length that faces the camera, so the quad's width stays
        // visible from any view.
        int vx = (distY * matrix[10] - distZ * matrix[9]) / len;      // 視線に直交
        int vy = (distZ * matrix[8] - distX * matrix[10]) / len;
        int vz = (distX * matrix[9] - distY * matrix[8]) / len;
        int[] beamFrame = frameData[40];
        // Each segment is one quad: 4 corners of 3 coordinates and 4 texture coordinate pairs
        // (u, v); the normals are passed as all zeros.
        int[] vtx = new int[num * 4 * 3];
        int[] normals = new int[num * 4 * 3];
        int[] uv = new int[num * 4 * 4];
        // jitter has num + 1 entries so that segment i can read both joints i and i + 1; entries 0
        // and num stay 0, which keeps the ends fixed.
        int[] jitter = new int[num + 1];

        // random sideways offset of the inner joints; both ends stay on the line
        for (int p = 1; p < num; p++) {
            jitter[p] = randomInt(range) - range / 2;
        }

        int j = 0;
        int k = 0;
        int u0 = beamFrame[1];
        int u1 = beamFrame[1] + beamFrame[3];
        for (int i = 0; i < num; i++) {
            int p = i + 1;
            int x2 = (x0 * (num - i) + x1 * i) / num;
            int y2 = (y0 * (num - i) + y1 * i) / num;
            int z2 = (z0 * (num - i) + z1 * i) / num;
            int x3 = (x0 * (num - p) + x1 * p) / num;
            int y3 = (y0 * (num - p) + y1 * p) / num;
            int z3 = (z0 * (num - p) + z1 * p) / num;
            int v0 = beamFrame[2];
            int v1 = beamFrame[2];

            vtx[j++] = x2 + ((jitter[i] - width) * vx >> 12);
            vtx[j++] = y2 + ((jitter[i] - width) * vy >> 12);
            vtx[j++] = z2 + ((jitter[i] - width) * vz >> 12);
            vtx[j++] = x2 + ((jitter[i] + width) * vx >> 12);
            vtx[j++] = y2 + ((jitter[i] + width) * vy >> 12);
            vtx[j++] = z2 + ((jitter[i] + width) * vz >> 12);
            vtx[j++] = x3 + ((jitter[p] + width) * vx >> 12);
            vtx[j++] = y3 + ((jitter[p] + width) * vy >> 12);
            vtx[j++] = z3 + ((jitter[p] + width) * vz >> 12);
            vtx[j++] = x3 + ((jitter[p] - width) * vx >> 12);
            vtx[j++] = y3 + ((jitter[p] - width) * vy >> 12);
            vtx[j++] = z3 + ((jitter[p] - width) * vz >> 12);

            uv[k++] = u0;
            uv[k++] = v0;
            uv[k++] = u1;
            uv[k++] = v0;
            uv[k++] = u1;
            uv[k++] = v1;
            uv[k++] = u0;
            uv[k++] = v1;
        }
        layout.setAffineTrans(cameraTrans);
        g3d.renderPrimitives(spriteTextures[beamFrame[0]], 0, 0, layout, effect, 67121216, num, vtx, normals, uv, new int[num]);
    }

    public final void drawProjectile(Graphics3D g3d, int[] shell) {
        if (shell[0] != -1 && (shell[1] & 0x0001) != 0) {
            if (shell[0] == 12) {
                // The figure grows to full size over the first 15 ticks and spins only before
                // shell[11] and from shell[11] + 30 on.
                int s = Math.min(4096, 4096 * shell[10] / 15);
                renderFigure(g3d, shell[2], shell[3], shell[4], shell[8] + ((shell[10] < shell[11] || shell[10] >= shell[11] + 30) ? shell[10] * 128 : 0), 0, shell[10] < shell[11] ? 256 : 0, s, s, s, 8, 0, 0);
            } else if (shell[0] == 13) {
                if (shell[10] >= shell[11]) {
                    // Both ends move back along the velocity, so the beam is shell[10] -
                    // shell[11] steps long and becomes thinner as time passes, e.g. 16 * 4 = 64
                    // wide at shell[11].
                    drawBeam(g3d, shell[2] - shell[5] * (shell[10] - shell[11]), shell[3] - shell[6] * (shell[10] - shell[11]), shell[4] - shell[7] * (shell[10] - shell[11]), shell[2] - shell[5] * shell[10], shell[3] - shell[6] * shell[10], shell[4] - shell[7] * shell[10], 16 * (shell[11] - shell[10] + 4), 256);
                }
            } else {
                int id = 60 + shell[0];
                int frameIndex = frameData[id] != null ? frameData[id].length : 0;
                if (frameIndex != 0) {
                    // The model data holds 8 values per frame, so its length / 8 is the frame count,
                    // and the animation plays 12 frames every 30 ticks and then wraps.
                    frameIndex = shell[10] * 12 / 30 % (frameIndex / 8);
                }
                int blend = 0;
                int s = 3072;
                switch (shell[0]) {
                    case 4:
                    {
                        frameIndex = shell[10] / 2 % 3;
                    }
                    break;
                    case 6:
                    {
                        frameIndex = shell[8] * 4 >> 12;
                    }
                    break;
                    case 2:
                    {
                        frameIndex = shell[8] * 2 >> 12;
                    }
                    break;
                    case 7:
                    {
                        blend = 1;
                        s = 8192 * shell[10] / shell[11];
                        frameIndex = frameData[id].length / 8 * shell[10] / shell[11];
                    }
                    break;
                    default:
                        break;
                }
                addSprite(shell[2], shell[3], shell[4], 0, 0, 0, id, frameIndex, blend, s, s, 0);
            }
        }
    }

    public final void drawEffects(Graphics3D g3d) {
        for (int m = 0; m < effectPool.length; m++) {
            int[] particle;
            if ((particle = effectPool[m])[0] != -1) {
                int id = 30 + particle[0];
                int frameIndex = 0;
                // With one frame or fewer the frame stays 0; otherwise it advances with particle[10]
                // as a share of particle[11].
                if ((frameIndex = frameData[id].length) > 8) {
                    frameIndex = (frameIndex / 8) * particle[10] / particle[11];
                } else {
                    frameIndex = 0;
                }
                int blend = 1;
                int s = 4096;
                int dir = 0;
                int rx = 0;
                int ry = -256;
                switch (particle[0]) {
                    case 0:
                    {
                        s = 8192;
                    }
                    break;
                    case 1:
                    {
                        s = 4096 * (particle[11] * 2 - particle[10]) / (particle[11] * 16);
                        ry = 0;
                    }
                    break;
                    case 2:
                    {
                        s = 4096 * (particle[11] * 2 - particle[10]) / (particle[11] * 2);
                        dir = particle[10] * 1024 / particle[11];
                    }
                    break;
                    case 5:
                    {
                        s = 2048;
                    }
                    break;
                    case 6:
                    {
                        s = 3072 * particle[10] / particle[11];
                        rx = -128;
                    }
                    break;
                    case 7:
                    {
                        s = 8192;
                    }
                    break;
                    case 9:
                    {
                        s = 8192;
                    }
                    break;
                    case 11:
                    {
                        s = 4096 * (particle[11] * 2 - particle[10]) / (particle[11] * 4);
                        ry = 0;
                    }
                    break;
                    case 12:
                    {
                        s = 2048;
                        dir = particle[10] * 4096 / particle[11];
                    }
                    break;
                    case 13:
                    {
                        int rad1 = 256 + 1536 * particle[10] / particle[11];
                        int r = 1365 * (particle[11] - particle[10]) / particle[11];
                        drawRing(g3d, particle[2], particle[3] + 256, particle[4], rad1, rad1 - 256, 0, 13, frameCounter & 0x1f, 16, r);
                        continue;
                    }
                    case 14:
                    {
                        int rad1 = 768 * particle[10] / particle[11];
                        drawRing(g3d, particle[2], particle[3] + 128, particle[4], rad1, rad1 + 256, 128, 14, frameCounter & 0x1f, 8, Util3D.sin(2048 * particle[10] / particle[11]) / 3);
                        continue;
                    }
                    case 15:
                    {
                        int s1 = 32 * Util3D.sin(2048 * particle[10] / particle[11]) >> 12;
                        drawBeam(g3d, particle[2], particle[3], particle[4], particle[2] + particle[5], particle[3] + particle[6], particle[4] + particle[7], s1, 256);
                        continue;
                    }
                    default:
                        break;
                }
                addSprite(particle[2], particle[3], particle[4], 0, rx, ry, id, frameIndex, blend, s, s, dir);
            }
        }
    }

    public final void drawNumbers(Graphics3D g3d) {
        for (int m = 0; m < popups.length; m++) {
            int[] popup;
            if ((popup = popups[m])[0] == -1) {
                // Popups are packed at the front of the array, so the first free slot ends the
                // whole pass.
                return;
            }
            int num = popup[0];
            int multiplier = popup[14];
            int digits = 0;
            {
                int num1 = num;
                for (; num1 > 0; num1 = num1 / 10) {
                    digits++;
                }
            }
            // When multiplier is above 1, two extra entries hold glyph 10 followed by the last digit of multiplier.
            int[] numbers = new int[multiplier > 1 ? digits + 2 : digits];
            if (multiplier > 1) {
                numbers[digits + 0] = 10;
                numbers[digits + 1] = multiplier % 10;
            }
            {
                int num1 = num;
                for (; num1 > 0; num1 = num1 / 10) {
                    numbers[--digits] = num1 % 10;
                }
            }

            for (int n = 0; n < numbers.length; n++) {
                int age = popup[10] - n * 3;
                if (age >= 0) {
                    int h = 768;
                    if (age < 10) {
                        h -= (512 * (age - 7) * (age - 7)) / 45;
                    }
                    // Digits are placed 112 apart around the centre, and the height fades to 0
                    // over the last 10 ticks before popup[11].
                    addSprite(popup[2], popup[3] + h, popup[4], ((n * 2 - numbers.length) * 112) / 2, 0, -256, 24, numbers[n], 0, 4096, Math.min(popup[11] - popup[10], 10) * 4096 / 10, 0);
                }
            }
        }
    }
}
