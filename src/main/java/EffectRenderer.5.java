import com.mascotcapsule.micro3d.v3.Util3D;
import javax.microedition.lcdui.Graphics;

public final class EffectRenderer extends ActorBehavior implements Runnable {

   public final void update() throws Exception {
      isInGame = false;
      int i;
      switch(this.mode) {
      case 65536:
         changeStage(this.gameMode == 1 ? 65600 : 65537);
         isInGame = true;
         break;
      case 65537:
      case 65600:
         // Input before tick 90 jumps the intro ahead to tick 90. Tick 120 then starts play.
         if (this.modeTimer < 90 && (this.pressedKeys & 3145760) != 0) this.modeTimer = 90;
         if (this.modeTimer == 120) changeStage(65538);
         break;
      case 65538: //PLAY
         isInGame = true;
         if (this.gameMode == 1 && this.player[0] == -1 && (this.pressedKeys & 2097152) != 0) this.gameFlags ^= 16;
         if (this.timeLeft > 0) {
            int c = 0;
            for(i = 0; i < this.characters.length; i++) {
               int[] a;
               if((a = this.characters[i])[0] != -1 && a[9] != 2) c++;
            }
            // The countdown only runs while enough live actors are not in state 2: two in
            // single-player, one otherwise.
            if(c >= ((this.gameMode == 1) ? 2 : 1)) {
               this.timeLeft = this.timeLeft - 1;
               // Flag 4 is raised once for every 30 ticks of the countdown.
               if(this.timeLeft % 30 == 0) {
                  this.dirtyFlags |= 4;
              }
            }
         }
         if (this.timeLeft == 0) {
            if (this.gameMode == 1) {
               changeStage(65603);
           } else {
               this.player[22] = 0;
               tryBeginAttack(this.player);
           }
         }
         if (this.pauseTimer > 0) this.pauseTimer--;
         for(i = 0; i < this.gimmicks.length; i++) {
            updateEntity(this.gimmicks[i]);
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
                     // Two actors interact only when they are within 128 units of each other on
                     // all three axes, bounds included, which makes the test a cube rather than a
                     // distance.
                     if (a[2] <= b[2] + 128 && a[2] >= b[2] - 128) {
                        if (a[3] <= b[3] + 128 && a[3] >= b[3] - 128) {
                           if (a[4] <= b[4] + 128 && a[4] >= b[4] - 128) {
                              // Only slots 27 to 34 are merged. After the pair is processed, both
                              // actors hold the same values, so a third overlapping actor can
                              // carry them on to others later in the same pass.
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
            updateActor(this.projectiles[i]);
         }
         updateObjects();
         updateUnits();
         for(i = 0; i < this.goals.length; i++) checkGoal(this.goals[i]);
         if (this.gameMode == 1) {
            int actorCount = 0;
            boolean noDeath = false;
            for(int j = 0; j < this.characters.length; j++) {
               int[] a;
               if ((a = this.characters[j])[0] != -1) {
                  actorCount++;
                  noDeath |= (a[9] == 2 || a[9] == 10);
               }
            }
            // The round ends once at most one actor is left and none is in state 2 or 10. No
            // actors left leads to 65602, one survivor leads to 65601.
            if (actorCount <= 1 && !noDeath) changeStage(actorCount == 0 ? 65602 : 65601);
         }
         break;
      case 65552:
         if (this.modeTimer >= 90) {
            if ((this.pressedKeys & 3145760) != 0) {
               resetGame(false);
               changeStage(262144);
               gameOver = false;
            }
            if ((this.pressedKeys & 4194304) != 0) {
               changeStage(196608);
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
               int unlockedPackages = 1;

               for(int j = 7; j < 28; j++) {
                  // This is an AND across slots 7 to 27. Any slot still locked clears the result.
                  unlockedPackages &= (this.cleared[j]==false)?0:1;
               }
               if (unlockedPackages != 0) {
                  startStage(65569, true);
                  // The break leaves the switch, so playIntro is not called on this path.
                  break;
               }
               playIntro();
               break;
            }
            playIntro();
         }
         break;
      case 65569:
         this.player[9] = 5;
         this.player[10] = this.modeTimer;
         spawnEffect(this.camX + randomInt(6144) - 3072, 1024, this.camZ + randomInt(6144) - 3072, randomInt(32) - 16, -16 - randomInt(16), randomInt(32) - 16, 12);
         updateEffects();
         if ((this.pressedKeys & 3145760) != 0) playIntro();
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
                  // a[10]/a[11] runs from 0 to 1 over 15 ticks, so the angle sweeps one full turn
                  // (4096 units) starting half a turn from a[8]. For example, at tick 7 the sweep
                  // is 4096*7/15 = 1911.
                  angle = a[8] + 2048 + 4096 * a[10] / a[11];
                  // The Util3D sin and cos results are scaled by 4096. The two 128-unit offsets
                  // are added before the shift, because + binds tighter than >>, and then scaled
                  // back with >>12.
                  this.player[2] = a[2] + (-Util3D.sin(a[8]) * 128 + -Util3D.sin(angle) * 128 >> 12);
                  this.player[4] = a[4] + (-Util3D.cos(a[8]) * 128 + -Util3D.cos(angle) * 128 >> 12);
                  this.player[3] = a[3];
                  // The angle is masked into 0..4095 so the heading stays within one turn.
                  this.player[8] = angle & 4095;
                  this.player[9] = 0;
                  // The low two bits are cleared at the halfway tick of the first circle and set
                  // again at the halfway tick of the second.
                  if (a[10] == 7) this.player[1] &= -4;
                  if (this.modeTimer == 1) requestStageWithArray(32, a);
               }
            }
         }
         if (this.modeTimer == 15) {
            int totalIterations = 0;
            for(i = 0; i < this.gimmicks.length; i++) {
               if ((a = this.gimmicks[i])[0] == 11 && a[9] != 31) totalIterations++;
            }
            if (totalIterations != 0) {
               // The current target is cleared in the same pass that picks a new one at random. If
               // no other item of kind 11 exists, the count is zero and the current target keeps
               // state 31.
               for(totalIterations = randomInt(totalIterations), i = 0; i < this.gimmicks.length; i++) {
                  if ((a = this.gimmicks[i])[0] == 11) {
                     if (a[9] == 31) {
                        a[9] = 0;
                     } else if (totalIterations-- == 0) {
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
                  if (this.modeTimer == 30) requestStageWithArray(33, a);
               }
            }
         }
         if (this.modeTimer == 30) {
            // After the warp, slot 12 is raised to at least 90 and never lowered.
            this.player[12] = Math.max(this.player[12], 90);
            changeStage(65538);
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
                  // Bit 1024 is cleared on every live actor, so only the pair chosen below carries
                  // it during the move.
                  c[1] &= -1025;
               }
            }
            // The count is offset by one so that --n reaches zero exactly on the chosen candidate.
            // If no actor qualifies, b stays null and play resumes without a swap.
            for(n = randomInt(n) + 1, i = 0; i < this.characters.length; i++) {
               int[] c;
               if ((c = this.characters[i])[0] != -1 && c != a && (c[9] == 0 || c[9] == 1) && --n == 0) b = c;
            }
            if (a != null && b != null) {
               a[1] |= 1024;
               b[1] |= 1024;
               // Each step is one sixteenth of the gap, and ticks 7 to 22 apply exactly 16 steps.
               // The two actors therefore end up about at each other's places, off only by the
               // integer-division remainder.
               a[5] = (b[2] - a[2]) / 16;
               a[6] = (b[3] - a[3]) / 16;
               a[7] = (b[4] - a[4]) / 16;
               b[5] = -a[5];
               b[6] = -a[6];
               b[7] = -a[7];
            } else {
               changeStage(65538);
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
            changeStage(65538);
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
            this.subStage++;
            changeStage(65604);
         }
         break;
      case 65602:
      case 65603:
         if (this.modeTimer == 120) {
            this.subStage++;
            startStage(65536, true);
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
               // A winner is any actor whose win count has reached colCount.
               if ((a = this.characters[i])[25] >= this.threshold) {
                  winnerFound = 1;
               }
            }
            if (winnerFound != 0) {
               changeStage(327680);
            } else {
               startStage(65536, true);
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
            // The counter only advances once something else has set it above zero. It reaches 30
            // on the 30th update, then the cell moves to 3 if c[3] is set, or to 0 otherwise.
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
      updateCamera();
      if ((this.pressedKeys & 1024) != 0) updateBlink();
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
         // The count check prevents a division by zero when no actor is alive.
         if (count != 0) updateCamera(totalX / count, totalY / count, totalZ / count);
      } else {
         updateCamera(this.player[2], this.player[3], this.player[4]);
      }

      // The jitter of -32..31 per axis is applied after the camera has followed its target, so it
      // shifts the final position.
      if (this.shake != 0) {
         this.camX += randomInt(64) - 32;
         this.camY += randomInt(64) - 32;
         this.camZ += randomInt(64) - 32;
      }

      // The timer advances last, so all stage code in this update sees the value it had at the
      // start of the tick.
      this.modeTimer++;
   }

   public final void render2(Graphics canvas) {
      int pitch = this.viewPitch;
      int yaw = this.viewYaw;
      int range = this.viewRange;
      int i;
      if (this.mode == 65537 || this.mode == 65600 || this.mode == 65536) {
         int cw = this.mapWidth * 256;
         int ch = this.mapHeight * 256;
         int x2 = cw / 2;
         int y2 = ch / 2;
         if (this.modeTimer < 45) {
            GameState.cameraMode = 3;
            // The division happens before the multiplication. For example, with 10 columns cw is
            // 2560, x2/30 is 42, and at tick 30 camX is 2560 - 1260 = 1300.
            this.camX = cw - x2 / 30 * this.modeTimer;
            this.camY = 256;
            this.camZ = ch - y2 / 30 * this.modeTimer;
            pitch = 0;
            yaw = 10;
            range = 2304;
         } else if (this.modeTimer < 90) {
            GameState.cameraMode = 3;
            int step = this.modeTimer - 45;
            this.camX = 0 + x2 / 30 * step;
            this.camY = 256;
            this.camZ = ch - y2 / 30 * step;
            pitch = 0;
            yaw = 10;
            range = 2304;
         } else {
            GameState.cameraMode = 2;
            updateCamera(this.player[2], this.player[3], this.player[4]);
            // The view range zooms from double to normal. At tick 90 the factor is 60/30, so range
            // is doubled, and from tick 110 on it is clamped at 30/30.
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
      setProjection(this.offscreen, 0, 0, 176, 182, this.zoom);
      clearBuffer(this.offscreen);
      setSunLight(this.offscreen, 4096);
      if ((this.options & 0x20000) != 0) {
         if (this.figures[13] != null) {
            renderFigure(this.offscreen, 0, 0, 0, 0, 0, 0, 4096, 4096, 4096, 13, 0, 0);
         } else {
            renderFloor(this.offscreen, false);
         }

         drawTiles(this.offscreen);
      }

      if ((this.options & 0x200000) != 0) {
         renderFloor(this.offscreen, true);
      }

      if ((this.options & 0x80000) != 0) {
         renderObjects(this.offscreen);

         for(i = 0; i < this.gimmicks.length; i++) {
            drawEffect(this.offscreen, this.gimmicks[i]);
         }
      }

      if ((this.options & 0x100000) != 0) {
         renderGroundMarks(this.offscreen);
      }

      if ((this.options & 0x40000) != 0) {
         for(i = 0; i < this.characters.length; i++) {
            renderEntity(this.offscreen, this.characters[i]);
         }

         for(i = 0; i < this.enemies.length; i++) {
            drawEffectSprite(this.offscreen, this.enemies[i]);
         }

         for(i = 0; i < this.projectiles.length; i++) {
            drawProjectile(this.offscreen, this.projectiles[i]);
         }
      }

      setViewLight(this.offscreen, 4096);
      drawGridTiles(this.offscreen);
      drawEffects(this.offscreen);
      drawNumbers(this.offscreen);

      for(i = 0; i < this.goals.length; i++) {
         drawPulse(this.offscreen, this.goals[i]);
      }

      renderSprites(this.offscreen);
      if (this.mode != 65552 && this.mode != 65604) {
         if (this.mode == 65537 || this.mode == 65600) {
            if (this.modeTimer > 35 && this.modeTimer < 55) {
               // This fades up and back down: 0 at ticks 35 and 55, 255 at tick 45. For example,
               // tick 40 gives 255 - 127 = 128.
               renderFade(this.offscreen, 255 - Math.abs(this.modeTimer - 45) * 255 / 10);
            }

            if (this.modeTimer > 80 && this.modeTimer < 100) {
               renderFade(this.offscreen, 255 - Math.abs(this.modeTimer - 90) * 255 / 10);
            }
         }
      } else {
         // The fade ramps from 0 to 64 over the first 10 ticks, then holds.
         renderFade(this.offscreen, Math.min(this.modeTimer, 10) * 64 / 10);
      }

      this.offscreen.flush();
      setClipRect(canvas, 0, 0, 176, 220);
      int y;
      String text;
      switch(this.mode) {
      case 65537:
         y = 91;
         if (this.modeTimer < 30) {
            // The title slides in from y = -129 at tick 0 to 91 at tick 30. It then slides out
            // after tick 90, reaching 311 at tick 120, below the 220-pixel screen.
            y = 91 + 220 * (this.modeTimer - 30) / 30;
         } else if (this.modeTimer > 90) {
            y = 91 + (this.modeTimer - 120 + 30) * 220 / 30;
         }

         // The label is built from slotIndex / 7 and slotIndex % 7, so slot 15 shows as 2-1.
         // Multiples of 7 show langNames[10] in place of 0.
         if (this.stage % 7 == 0) {
            text = new String(langNames[9] + " " + Integer.toString(this.stage / 7) + "-" + langNames[10]);
            drawText(canvas, 0, text, (176 - getStringWidth(0, text)) / 2, y, 0);
         } else {
            text = new String(langNames[9] + " " + Integer.toString(this.stage / 7) + "-" + Integer.toString(this.stage % 7));
            drawText(canvas, 0, text, (176 - getStringWidth(0, text)) / 2, y, 0);
         }

         drawText(canvas, 0, langNames[4], (176 - getStringWidth(0, langNames[4])) / 2, y + 12, 0);
         break;
      case 65552:
         // This text slides up from y = 110 to y = 24 between ticks 67 and 77.
         drawText(canvas, 0, langNames[14], (176 - getStringWidth(0, langNames[14])) / 2, 110 - Math.min(Math.max(this.modeTimer - 67, 0), 10) * 86 / 10, 0);
         if (this.modeTimer >= 75) {
            // When flag 0x20 is set, the rows move up 12 pixels to make room for an extra line.
            y = 88 + ((this.gameFlags & 0x20) != 0 ? -12 : 0);
            drawText(canvas, 0, langNames[8], 22, y, 0);
            drawNumber(canvas, 125, y, 0, this.score, 5);
            y += 12;
            drawText(canvas, 0, langNames[21], 22, y, 0);
            drawNumber(canvas, 125, y, 0, this.highScore, 5);
            y += 35;

            if((this.gameFlags & 0x20) != 0) {
               Math.max(80 - this.modeTimer, 0);
               drawText(canvas, 0, langNames[23], (176 - getStringWidth(0, langNames[23])) / 2, y, 0);
            }
         }
         break;
      case 65568:
         drawText(canvas, 0, langNames[11], (176 - getStringWidth(0, langNames[11])) / 2, 110, 0);
         break;
      case 65569:
         drawText(canvas, 0, langNames[22], 88, 82, 0);
         break;
      case 65600:
         if (this.modeTimer < 60) {
            drawText(canvas, 0, langNames[5], (176 - getStringWidth(0, langNames[5])) / 2, 110, 0);
            int value = this.subStage;
            for(i = 0; i == 0 || value != 0; i++, value /= 10) {
               drawText(canvas, 0, Integer.toString(value % 10), (176 - getStringWidth(0, langNames[5])) / 2 + getStringWidth(0, langNames[5]) + 4, 110, 0);
            }
         }

         if (this.modeTimer >= 70) {
            drawText(canvas, 0, langNames[6], (176 - getStringWidth(0, langNames[6])) / 2, 110, 0);
         }
         break;
      case 65602:
         drawText(canvas, 0, langNames[13], (176 - getStringWidth(0, langNames[13])) / 2, 110, 0);
         break;
      case 65603:
         drawText(canvas, 0, langNames[3], (176 - getStringWidth(0, langNames[3])) / 2, 110, 0);
         break;
      case 65604:
         {
            // The box has one 10-pixel column per possible win plus one column for the actor icon.
            int boxWidth = (this.threshold + 1) * 10;
            int boxHeight = this.unitCount * 12;
            int left = (176 - boxWidth) / 2;
            int top = (220 - boxHeight) / 2;
            drawScanlines(canvas, left - 4, top - 4, boxWidth + 8, boxHeight + 8);

            for(int row = 0; row < this.unitCount; ++row) {
               int[] actor = this.characters[row];
               drawFrameOffset(canvas, left, top + row * 12 + 5, 2, row);

               for(int win = 0; win < actor[25]; ++win) {
                  drawFrameOffset(canvas, left + win * 10 + 12, top + row * 12 + 5, 4, 0);
               }
            }

            int labelX = (176 - getStringWidth(0, langNames[15]) - 10) / 2;

            for(i = 0; i < this.unitCount; ++i) {
               int[] actor;
               if ((actor = this.characters[i])[0] != -1) {
                  drawFrameOffset(canvas, labelX, 161, 2, i);
                  drawText(canvas, 0, langNames[15], labelX + 10, 156, 0);
               }
            }
            break;
         }
      default:
         break;
      }

      // pendingFlags is overwritten with 2 on every render, dropping any other bits set during
      // update.
      this.dirtyFlags = 2;
      drawHud(canvas);
   }
}
