import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class EffectRenderer extends ActorBehavior  implements Runnable {
	public MIDlet midlet;	

	public EffectRenderer(MIDlet MIDlet) {
		this.midlet = MIDlet;
		this.setClearColor(GameState.backgroundColor);
		this.setFullScreenMode(true);
		for(int k = 0; k < GameState.flags.length; k++) {
			GameState.flags[k] = 0;
		}
		// short entries refer to another entry: expand them into a copy with shifted first values
		for(int i = 0; i < GameState.frameData.length; i++) {
			int[] h2;
			if((h2 = GameState.frameData[i]) != null && h2.length <= 2) {
				int shift = h2.length >= 2 ? h2[1] : i - h2[0];
				int[] source = GameState.frameData[h2[0]];
				int[] h3 = new int[source.length];
				GameState.frameData[i] = h3;
				for(int i3 = 0; i3 < source.length; i3++) {
					h3[i3] = source[i3];
				}
				for(int i3 = 0; i3 < source.length; i3 += 8) {
					h3[i3 + 0] += shift;
				}
			}
		}

		GameState.layout = new FigureLayout();
		GameState.layout.setPerspective(10, 30000, 35);
		GameState.layout.setCenter(88, 110);
		GameState.layout.setAffineTrans(this.cameraTrans);
		
		GameState.effect = new Effect3D(null, 0, false, null);

		this.changeStage(0);
		GameState.offscreen = new OffscreenBuffer(176, 220);
		GameState.offscreen.prepare();
	
		try {
	
			java.io.InputStream inputstream = this.getClass().getResourceAsStream("/font");			
			ActorBehavior.loadFonts(new DataInputStream(inputstream));
			
		} catch(Exception exception1) {
			System.out.println(new StringBuffer().append("ex loading fonts image:").append(exception1).toString());
		}
		
		
		this.initLanguage();
		
		ActorBehavior.langCount = this.detectLanguages();

		if(ActorBehavior.langIndex < 0) {
			if(ActorBehavior.enabled) {
	            System.out.println("You need choose a language");
	        }
			
			String systemLang = System.getProperty("microedition.locale");

			if (systemLang != null) {
			    ActorBehavior.langIndex = 0;
			    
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
		
		this.loadTexts();
	}
	
	public final void run() {
		long bngTime = 0L;
		long B = 0L;
		long now = 0L;
		int prevState = 0;
		this.screen = this.createScreen();
		this.graphics3d = new Graphics3D();

		do {
			try {
				while (true) {
					Thread.yield();

					// game ticks of about 33 ms, at most 5 per frame
					bngTime = B;
					now = System.currentTimeMillis();
					// Converts milliseconds to ticks of 100/3 ms, so 1000 ms gives 30 ticks; the
					// tick count comes from differences of these values, which keeps the
					// fractional remainder from being lost between frames.
					B = now * 3L / 100L;
					this.frameTicks = (int) (B - bngTime);
					// Clamping to 5 keeps a long stall from running a burst of updates, and
					// clamping to 0 absorbs a clock that steps backwards.
					this.frameTicks = Math.min(this.frameTicks, 5);
					this.frameTicks = Math.max(this.frameTicks, 0);

					if(this.frameTicks < 1) {
						continue;
					}

					// With status bit 0x200 set, each frame advances exactly one tick however much
					// time has passed.
					if((this.options & 0x200) != 0) {
						this.frameTicks = 1;
					}

					System.gc();

					// Keys and dirty bits from the input side are taken and cleared in one locked
					// step, so a key press that arrives during the frame is kept for the next
					// frame instead of being lost.
					synchronized(this) {
						this.pressedKeys = this.pendingKeys;
						this.dirtyFlags |= this.pendingDirty;
						this.pendingKeys = 0;
						this.pendingDirty = 0;
					}

					this.inputState = this.computeState();
					if(prevState == this.inputState) {
						this.stateTimer += this.frameTicks;
						if(this.stateTimer >= 20 && this.stateTimer / 2 != (this.stateTimer - this.frameTicks) / 2) {
						}
					} else {
						this.stateTimer = 0;
					}
					prevState = this.inputState;

					// Flips on every crossing of an even frame count, so the blink has a period of
					// 4 ticks even when a frame runs several ticks.
					if((this.frameCounter & ~1) != ((this.frameCounter + this.frameTicks) & ~1)) {
						this.blinkPhase = !this.blinkPhase;
					}

					// Advances once per 8/3 ticks on average, cycling through 0, 1 and 2.
					if(this.frameCounter * 3 / 8 != (this.frameCounter + this.frameTicks) * 3 / 8) {
						this.animFrame = (this.animFrame + 1) % 3;
					}

					// A stage change waits until the cooldown reaches zero, and each change sets
					// it to 5, so several requests in quick succession are spaced at least 5 ticks
					// apart.
					this.stageCooldown = Math.max(this.stageCooldown - this.frameTicks, 0);
					if(this.pendingStage != -1 && this.stageCooldown == 0) {
						this.playMidi(1, this.pendingStage, this.isSpecialStage(this.pendingStage));
						this.currentStage = this.pendingStage;
						this.pendingStage = -1;
						this.stageCooldown = 5;
					}

					// A mode switch happens only when the fade is at its midpoint (10) or finished
					// (0), so the screen swaps while it is covered or idle.
					if(this.mode != this.nextMode && (this.fadeTimer == 10 || this.fadeTimer == 0)) {
						if(this.isSpecialStage(this.currentStage)) {
							this.resetStage();
						}
						int prevMode = this.mode;
						this.mode = this.nextMode;
						this.modeTimer = 0;
						this.stepIndex = 0;
						this.menuIndex = 0;
						this.dirtyFlags |= 255;
						// The high 16 bits of a mode select the screen group used by tick and
						// render, and the low bits select the sub-state within that group.
						if(this.mode == 65552 || this.mode == 393216) {
							this.checkHighScore();
						}
						switch(this.mode) {
						case 65536: 
							this.loadStage();
							break;
						case 131072:
						case 131074:
							// Rounds spawnCount down to a multiple of 7, then adds 1; for example
							// 23 becomes 22.
							this.stage = this.stage - this.stage % 7 + 1;
							// The level is reloaded only when entering this group from a different
							// group.
							if((prevMode & 0xffff0000) != 131072) {
								this.loadStage();
							}
							break;
						case 196608:
							this.startTitle((prevMode & 0xffff0000) == 0);
							break;
						case 262144:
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
							// Snaps both coordinates to the centre of their 256-unit cell; for
							// example 1000 becomes 896.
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
						// A true result from renderState skips game ticks for this frame and only
						// advances the counter; the counter is masked to stay non-negative.
						if(this.renderState(this.screen)) {
							this.frameCounter = (this.frameCounter + this.frameTicks) & 0x7fffffff;
						} else {
							now = System.currentTimeMillis();
							while(this.frameTicks > 0) {
								try {
									// An exception thrown in one tick is discarded, so the
									// remaining ticks of the frame still run.
									this.tick();
								} catch (Exception ee) {
								}
								this.frameTicks--;
							}
							now = System.currentTimeMillis();
							this.render(this.screen);
							now = System.currentTimeMillis();
						}
						{
							this.updateSoftKeys();
							if(this.softKeyLeft != null) {
								drawFontText(this.screen, 0, this.softKeyLeft, 0, 207, 0);
							}
							if(this.softKeyRight != null) {
								drawFontText(this.screen, 0, this.softKeyRight, 176 - ActorBehavior.getStringWidth(0, this.softKeyRight) - 1, 207, 0);
							}
						}
					} finally {
						// endFrame runs in every case, even after an exception, so each frame is
						// always closed.
						this.endFrame();
					}
				}
			} catch(Exception exception4) {
				exception4.printStackTrace();
			} catch(Throwable throwable) {
				this.errorMessage = throwable.toString();
			}
		} while(true);
	}

	public final void tick() throws Exception {
		// While a fade is running, game updates are frozen and the whole screen is marked dirty.
		if(this.fadeTimer != 0) {
			this.dirtyFlags |= 255;
			this.fadeTimer--;
			// Reaching the midpoint drops the remaining ticks of this frame, so the mode switch in
			// run happens before more updates.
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
				this.updateState();
				break;

			case 196608:
				this.updateMenu();
				break;

			case 262144:
				this.updateMovement();
				break;

			case 327680:
				this.updateFrame();
				break;

			case 393216: 
				this.updateWait();
				break;

			default:
				break;
			}
		}

		this.pressedKeys = 0;
		this.frameCounter = (this.frameCounter + 1) & 0x7fffffff;
		// Input flag 16 makes mode 65538 run a second update per tick.
		if(this.mode == 65538 && this.nextMode == 65538 && (this.gameFlags & 16) != 0) {
			this.update();
		}
		
		if(this.cooldown > 0) {
			this.cooldown--;
		}
	}

	public final void render(Graphics Graphics) throws Exception {
		if((this.dirtyFlags & 1) != 0) {
			Graphics.setColor(GameState.backgroundColor);
			this.fillRect(Graphics, 0, 0, 176, 220);
		}

		try {
			this.graphics3d.bind(Graphics);
		} catch (Exception e) {
		}
		try {
			switch(this.mode & 0xffff0000) {
				case 0:
					this.drawLoadingBar(Graphics);
					break;
				case 65536:
					this.render2( Graphics);
					break;
				case 131072:
					this.drawWorldMap( Graphics);
					break;
				case 196608:
					this.drawClearScreen( Graphics);
					break;
				case 262144:
					this.drawSecondMap( Graphics);
					break;
				case 327680:
					this.drawLevelIntro( Graphics);
					break;
				case 393216:
					this.drawStatusScreen(Graphics);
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
				this.applyTint(this.graphics3d, 4096);
				// Opacity rises linearly to 255 at the fade midpoint (timer 10) and falls to 0 at
				// either end; for example, timer 15 gives 128.
				this.renderFade(this.graphics3d, 255 - Math.abs(this.fadeTimer - 10) * 255 / 10);
			}
		} catch(Exception exception3) {
		}


		this.dirtyFlags = 0;
		try {
			this.graphics3d.release(Graphics);
		} catch(Exception exception5) {
		}
	}

	public final void updateSoftKeys() {
		String leftKey = null;
		String rightKey = null;
		if(this.errorMessage != null) {
			rightKey = null;
		} else if(!(this.screenId != 11 && this.screenId != 12 && this.screenId != 7)) {
			rightKey = null;
		} else if(this.screenId != 0) {
			rightKey = ActorBehavior.langNames[62];
		} else if(this.fadeTimer == 0 && (this.mode & 0xffff0000) != 0) {
			if((this.mode & 0xffff0000) == 196608) {
				rightKey = ActorBehavior.langNames[64];
			} else if(this.mode == 65538) {
				rightKey = ActorBehavior.langNames[63];
			}
		} else {
			rightKey = null;
		}
		if(this.errorMessage != null) {
			leftKey = ActorBehavior.langNames[65];
		} else if(this.screenId == 8) {
			leftKey = ActorBehavior.langNames[66];
		} else if(this.screenId != 1 && this.screenId != 6 && this.screenId != 11 && this.screenId != 12 && this.screenId != 4 && this.screenId != 5 && this.screenId != 10) {
			if(this.screenId != 0) {
				leftKey = null;
			} else if(this.fadeTimer != 0) {
				leftKey = null;
			} else if(this.mode == 196608 || this.mode == 65569 || this.mode == 65604 && this.modeTimer >= 30 || this.mode == 65552 && this.modeTimer >= 90 || this.mode == 327680 || this.mode == 393216 || this.mode == 131072 || this.mode == 262144) {
				leftKey = ActorBehavior.langNames[65];
			} else if((this.mode == 65537 || this.mode == 65600) && this.modeTimer < 90) {
				rightKey = leftKey = null;
			} else if(this.mode == 65538) {
				if(this.player[0] == -1) {
					if(this.gameMode == 1 && this.nextMode == 65538) {
						if((this.gameFlags & 16) != 0) {
							leftKey = ActorBehavior.langNames[67];
						} else {
							leftKey = ActorBehavior.langNames[68];
						}
					} else {
						leftKey = null;
					}
				} else if(this.player[9] != 0 && this.player[9] != 1 && this.player[9] != 10) {
					leftKey = null;
				} else if(this.player[16] != -1 && this.player[9] != 10) {
					leftKey = ActorBehavior.langNames[60];
				} else {
					boolean flag = false;
					boolean flag2 = false;
					boolean flag3 = false;
					for(int i = 0; i < this.bombs.length; i++) {
						int ai[];
						if((ai = this.bombs[i])[0] == -1) {
						} else {
							// Matches an entity in the same 256-unit cell as the player, with a
							// height within 256 of the player's.
							if(((this.player[20] & 4) != 0) && (ai[1] & 1) != 0 && ai[2] >> 8 == this.player[2] >> 8 && ai[4] >> 8 == this.player[4] >> 8 && Math.abs(ai[3] - this.player[3]) <= 256) {
								flag = true;
							}
							if(ai[0] == 1 && (ai[1] & 1) != 0 && (ai[1] & 8) == 0 && ai[13] == this.player[0]) {
								flag2 = true;
							}
							if(ai[9] == 20 && ai[13] == this.player[0]) {
								flag3 = true;
							}
						}
					}

					if(flag3) {
						leftKey = ActorBehavior.langNames[61];
					} else if(flag && this.player[9] != 10) {
						leftKey = ActorBehavior.langNames[59];
					} else if(flag2) {
						leftKey = ActorBehavior.langNames[58];
					}
				}
			}
		} else {
			leftKey = ActorBehavior.langNames[65];
		}
		if(this.screenId == 2) {
			leftKey = ActorBehavior.langNames[70];
			if(GameState.isInGame) {
				rightKey = null;
			} else {
				rightKey = ActorBehavior.langNames[62];
			}
		}
		if(this.screenId == 13) {
			leftKey = ActorBehavior.langNames[70];
			rightKey = null;
		}
		if(this.screenId == 4) {
			leftKey = ActorBehavior.langNames[65];
			rightKey = ActorBehavior.langNames[62];
		}
		if(this.screenId == 10) {
			leftKey = ActorBehavior.langNames[65];
			rightKey = null;
		}
		if(this.screenId == 5) {
			leftKey = ActorBehavior.langNames[70];
			rightKey = null;
		}
		// The checks from here on run last and override the labels chosen above; demo mode clears
		// both soft keys.
		if(this.mode == 131072) {
			leftKey = ActorBehavior.langNames[70];
			rightKey = null;
		}
		if(this.mode == 65552) {
			leftKey = ActorBehavior.langNames[17];
			rightKey = ActorBehavior.langNames[18];
		}
		if(GameState.demoMode) {
			leftKey = null;
			rightKey = null;
		}
		if(this.softKeyLeft != leftKey)
			this.softKeyLeft = leftKey;
		if(this.softKeyRight != rightKey)
			this.softKeyRight = rightKey;
	}

	public final boolean checkVersion() throws Exception {
		String string = "20051207";
		// Only the first line has to parse as an integer; any other content makes this throw with
		// the given text.
		String strings[] = this.splitString(string, '\n');
		try {
			Integer.parseInt(strings[0]);
		} catch(Exception exception) {
			throw new Exception(new StringBuffer().append("?T?[?o\u201a\u00a9\u201a\u00e7\u201a\u011a?X?V\u201c\u00fa\u2022t\u201a\u015e\u2022s?\u0142\u201a\u0139\u201a\u00b7?B\n[ ").append(string).append(" ]").toString());
		}
		this.saveOptions();
		return true;
	}

	public final void loadConfig() throws Exception {
		String string = "0";
		this.highScore = Integer.parseInt(this.splitString(string,'\n')[0]);
		this.saveOptions();
	}

	/**
	 * Each step does one piece of loading per call and then returns, so the screen can redraw
	 * between slow steps; frameTicks is set to 0 so the frame does not run further ticks.
	 */
	public final void runLoadingSequence() throws Exception {
		
		this.frameTicks = 0;
		if(this.stepIndex == 0) {
			this.stepIndex++;
			return;
		}

		if(this.stepIndex == 1) {
			// When the stored options load, steps 2 and 3 are skipped.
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
			// When loadResult is -1 or -2, step 6 is skipped.
			if(this.saveFlag == -1 || this.saveFlag == -2) {
				this.stepIndex += 2;
				return;
			} else {
				this.stepIndex++;
				return;
			}
		}
		
		if(this.stepIndex == 6) {
			this.saveFlag = -1;
			this.saveOptions();
			this.modeTimer = 0;
			this.stepIndex++;
			return;
		}
		
		if(this.stepIndex == 7) {

			// Inside step 7, modeTimer sequences the work: image loading at 1, models at 2, and
			// reaching the title at 4 or later.
			if(this.modeTimer == 0) {
				
			} else if(this.modeTimer == 1) {					
				DataInputStream datainputstream = new DataInputStream(this.getClass().getResourceAsStream("/png.bin"));

				// The stream starts with a short that is skipped here; each image is then stored
				// as a length short followed by that many bytes.
				datainputstream.readShort();
				for(int jj = 0; jj < this.images.length; jj++) {
					System.gc();
					byte abyte0[] = new byte[datainputstream.readShort()];
	
					try {
						datainputstream.read(abyte0);
	
						this.images[jj] = Image.createImage(abyte0, 0, abyte0.length);
					} catch(Exception exception2) {
						// One image that fails to decode is logged and left unset, and loading
						// moves on to the next.
						System.out.println(new StringBuffer().append("ex loading image: ").append(this.getResourcePath(200 + jj)).toString());
					}
				}
			} else if(this.modeTimer == 2) {

				this.loadActorResources( 0 );
				this.loadActorResources( 1 );
				this.loadActorResources( 3 );
				
				
				this.loadTexture("bomber1.bin", 7);
			} else if(this.modeTimer == 3) {
				
	
			} else {
				this.resetGame(true);
				this.changeStage(196608);
				GameState.resetCounter = 0;
			}
			
			this.modeTimer++;
		}
	}
	
	public final void drawLoadingBar(Graphics Graphics) {
		if(this.modeTimer == 5) {
		} else if(this.stepIndex == 6 || this.stepIndex == 7) {
	
			for(int j1 = 0; j1 < 3; j1++) {
				int y = 169 + j1 * 5;
	
				// The bar's right edge grows as modeTimer approaches 5; for example, timer 1 gives
				// 176/4-12 = 32.
				for(int x = 12; x < 176 / (5 - this.modeTimer) - 12; x += 6) {
					int c = GameState.rgb(0xff, 0x80, 0x40);
					
					Graphics.setColor(c);
					this.fillRect(Graphics, x, y, 2, 2);
				}
			}
	
		}
	}

	public final void startTitle(boolean first) throws Exception {
		this.stage = (randomInt(3) + 1) * 7 + 1;
		try {
			this.loadStage();
		} catch (Exception e) {
		}
		this.camX = this.mapWidth * 128;
		this.camY = 1024;
		this.camZ = this.mapHeight * 128;
		

		if(!first) {
			this.modeTimer = 150;
		}
		if(this.gameMode == 1) {
			this.menuIndex = 2;
		}
		this.menuIndex = 0;
	}

	public final void updateMenu() throws Exception {
		
		if(this.startRequested && GameState.ready) {
			this.gameMode = 0;
			// Two digits form a number; values outside 10 to 30 become 11, and subtracting 3 gives
			// the spawnCount.
			int i = GameState.timeDigits[0] * 10 + GameState.timeDigits[1];
			if(i < 10 || i > 30) {
				i = 11;	
			}
			i -= 3;
			this.stage = i;
			this.changeStage(65536);
			this.setState(0);
			this.inMenu = false;
			GameState.isInGame = true;
			this.updateBlink();
			this.updateBlink();
			this.resetTimers();
		}
		this.modeTimer++;
		if((this.pressedKeys & 0x400000) != 0) {
			this.setState(13);
			return;
		}
		
		if(this.modeTimer < 150) {
			// The camera path starts at modeTimer 45 and moves one point pair every 2 ticks.
			int cam = (this.modeTimer - 45) / 2;
			if(cam >= 0 && cam*2 < GameState.cameraPath.length) {
				int cx = (GameState.cameraPath[cam*2]-5)*256;
				int cz = (GameState.cameraPath[cam*2+1]-3)*256;
				if(((this.modeTimer - 45) & 7)==0) this.spawnEffect(16, camX + cx, camY, camZ + cz);
				this.spawnEffect(
						cx + randomInt(512) - 256,
						0 + randomInt(512),
						cz + randomInt(512) - 256,
						randomInt(64) - 32,
						randomInt(64) + 128,
						randomInt(64) - 32,
						1);
			}
			this.updateEffects();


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
				// Adding 5 before the modulo keeps the result non-negative when moving up from
				// entry 0, so the five entries wrap around.
				this.menuIndex = (this.menuIndex+5 + (((this.pressedKeys & 0x00010010) != 0) ? -1 : 1)) % 5;
				this.dirtyFlags |= ((this.pressedKeys & 0x00010010) != 0) ? 4096 : 8192;
			}
			
			if((this.pressedKeys & 0x00300020) != 0) {			
				switch(this.menuIndex) {
				case 0:
					this.gameMode = 0;
					this.resetGame(true);
					this.resetPlayer();
					this.changeStage(65536);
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
}
