import com.mascotcapsule.micro3d.v3.Util3D;
import javax.microedition.lcdui.Graphics;

public final class EffectRenderer extends ActorBehavior implements Runnable {

   public final void update() throws Exception {
      idle = false;
      int i;
      switch(this.stage) {
      case 65536:
         changeStage(this.playerCount == 1 ? 65600 : 65537);
         idle = true;
         break;
      case 65537:
      case 65600:
         // Input before tick 90 jumps the intro ahead to tick 90. Tick 120 then starts play.
         if (this.timer < 90 && (this.inputBits & 3145760) != 0) this.timer = 90;
         if (this.timer == 120) changeStage(65538);
         break;
      case 65538: //PLAY
         idle = true;
         if (this.playerCount == 1 && this.playerState[0] == -1 && (this.inputBits & 2097152) != 0) this.flags ^= 16;
         if (this.countdownTicks > 0) {
            int c = 0;
            for(i = 0; i < this.actors.length; i++) {
               int[] a;
               if((a = this.actors[i])[0] != -1 && a[9] != 2) c++;
            }
            // The countdown only runs while enough live actors are not in state 2: two in
            // single-player, one otherwise.
            if(c >= ((this.playerCount == 1) ? 2 : 1)) {
               this.countdownTicks = this.countdownTicks - 1;
               // Flag 4 is raised once for every 30 ticks of the countdown.
               if(this.countdownTicks % 30 == 0) {
                  this.pendingFlags |= 4;
              }
            }
         }
         if (this.countdownTicks == 0) {
            if (this.playerCount == 1) {
               changeStage(65603);
           } else {
               this.playerState[22] = 0;
               applyPlayerState(this.playerState);
           }
         }
         if (this.cooldown > 0) this.cooldown--;
         for(i = 0; i < this.items.length; i++) {
            updateItem(this.items[i]);
        }
         for(i = 0; i < this.actors.length; i++) {
            updateActor(this.actors[i]);
        }
         for(i = 0; i < this.actors.length; i++) {
            int[] a;
            if ((a = this.actors[i])[0] != -1) {
               for(int j = i+1; j < this.actors.length; j++) {
                  int[] b;
                  if ((b = this.actors[j])[0] != -1) {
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
         for(i = 0; i < this.effects.length; i++) {
            updateEffect(this.effects[i]);
         }
         for(i = 0; i < this.marks.length; i++) {
            updateMark(this.marks[i]);
         }
         updateWorld();
         updateScenery();
         for(i = 0; i < this.overlays.length; i++) updateOverlay(this.overlays[i]);
         if (this.playerCount == 1) {
            int actorCount = 0;
            boolean noDeath = false;
            for(int j = 0; j < this.actors.length; j++) {
               int[] a;
               if ((a = this.actors[j])[0] != -1) {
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
         if (this.timer >= 90) {
            if ((this.inputBits & 3145760) != 0) {
               resetGame(false);
               changeStage(262144);
               stageRunning = false;
            }
            if ((this.inputBits & 4194304) != 0) {
               changeStage(196608);
               this.gameRunning = false;
               idle = false;
               stageRunning = false;
               setState(0);
            }
         }
         break;
      case 65568:
         for(i = 0; i < this.effects.length; i++) {
            int[] a;
            if ((a = this.effects[i])[0] != -1 && a[9] == 2) updateEffect(a);
         }
         if (this.timer == 120) {
            if (!this.unlocked[this.slotIndex]) {
               this.unlocked[this.slotIndex] = true;
               saveOptions();
               int unlockedPackages = 1;

               for(int j = 7; j < 28; j++) {
                  // This is an AND across slots 7 to 27. Any slot still locked clears the result.
                  unlockedPackages &= (this.unlocked[j]==false)?0:1;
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
         this.playerState[9] = 5;
         this.playerState[10] = this.timer;
         spawnParticle(this.camX + randomInt(6144) - 3072, 1024, this.camZ + randomInt(6144) - 3072, randomInt(32) - 16, -16 - randomInt(16), randomInt(32) - 16, 12);
         updateParticles();
         if ((this.inputBits & 3145760) != 0) playIntro();
         break;
      case 65584:
         // the player circles around the item chosen for the warp
         int angle;
         int[] a;
         if (this.timer <= 15) {
            for(i = 0; i < this.items.length; i++) {
               if ((a = this.items[i])[0] == 11 && a[9] == 31) {
                  a[10] = this.timer;
                  a[11] = 15;
                  // a[10]/a[11] runs from 0 to 1 over 15 ticks, so the angle sweeps one full turn
                  // (4096 units) starting half a turn from a[8]. For example, at tick 7 the sweep
                  // is 4096*7/15 = 1911.
                  angle = a[8] + 2048 + 4096 * a[10] / a[11];
                  // The Util3D sin and cos results are scaled by 4096. The two 128-unit offsets
                  // are added before the shift, because + binds tighter than >>, and then scaled
                  // back with >>12.
                  this.playerState[2] = a[2] + (-Util3D.sin(a[8]) * 128 + -Util3D.sin(angle) * 128 >> 12);
                  this.playerState[4] = a[4] + (-Util3D.cos(a[8]) * 128 + -Util3D.cos(angle) * 128 >> 12);
                  this.playerState[3] = a[3];
                  // The angle is masked into 0..4095 so the heading stays within one turn.
                  this.playerState[8] = angle & 4095;
                  this.playerState[9] = 0;
                  // The low two bits are cleared at the halfway tick of the first circle and set
                  // again at the halfway tick of the second.
                  if (a[10] == 7) this.playerState[1] &= -4;
                  if (this.timer == 1) triggerItem(32, a);
               }
            }
         }
         if (this.timer == 15) {
            int totalIterations = 0;
            for(i = 0; i < this.items.length; i++) {
               if ((a = this.items[i])[0] == 11 && a[9] != 31) totalIterations++;
            }
            if (totalIterations != 0) {
               // The current target is cleared in the same pass that picks a new one at random. If
               // no other item of kind 11 exists, the count is zero and the current target keeps
               // state 31.
               for(totalIterations = randomInt(totalIterations), i = 0; i < this.items.length; i++) {
                  if ((a = this.items[i])[0] == 11) {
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
         if (this.timer >= 15 && this.timer <= 30) {
            for(i = 0; i < this.items.length; i++) {
               if ((a = this.items[i])[0] == 11 && a[9] == 31) {
                  a[10] = this.timer - 15;
                  a[11] = 15;
                  if(a[10] == a[11]) a[9] = 0;
                  angle = a[8] + 2048 + 4096 * a[10] / a[11];
                  this.playerState[2] = a[2] + (-Util3D.sin(a[8]) * 128 + -Util3D.sin(angle) * 128 >> 12);
                  this.playerState[4] = a[4] + (-Util3D.cos(a[8]) * 128 + -Util3D.cos(angle) * 128 >> 12);
                  this.playerState[3] = a[3];
                  this.playerState[8] = angle & 4095;
                  this.playerState[9] = 0;
                  if (a[10] == 7) this.playerState[1] |= 3;
                  if (this.timer == 30) triggerItem(33, a);
               }
            }
         }
         if (this.timer == 30) {
            // After the warp, slot 12 is raised to at least 90 and never lowered.
            this.playerState[12] = Math.max(this.playerState[12], 90);
            changeStage(65538);
         }
         break;
      case 65585:
         // two actors swap places
         if (this.timer == 1) {
            int[] b;
            a = b = null;
            int n = 0;
            for(i = 0; i < this.actors.length; i++) {
               int[] c;
               if ((c = this.actors[i])[0] != -1) {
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
            for(n = randomInt(n) + 1, i = 0; i < this.actors.length; i++) {
               int[] c;
               if ((c = this.actors[i])[0] != -1 && c != a && (c[9] == 0 || c[9] == 1) && --n == 0) b = c;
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
         if (this.timer >= 7 && this.timer < 23) {
            for(i = 0; i < this.actors.length; i++) {
               if ((a = this.actors[i])[0] != -1 && (a[1] & 1024) != 0) {
                  a[2] = a[2] + a[5];
                  a[3] = a[3] + a[6];
                  a[4] = a[4] + a[7];
               }
            }
         }
         if (this.timer == 30) {
            for(i = 0; i < this.actors.length; i++) {
               if ((a = this.actors[i])[0] != -1) {
                  a[1] &= -1025;
               }
            }
            changeStage(65538);
         }
         break;
      case 65601:
         for(i = 0; i < this.actors.length; i++) {
            if ((a = this.actors[i])[0] != -1) {
               a[9] = 5;
               a[10] = this.timer;
            }
         }
         if (this.timer == 120) {
            this.score++;
            changeStage(65604);
         }
         break;
      case 65602:
      case 65603:
         if (this.timer == 120) {
            this.score++;
            startStage(65536, true);
         }
         break;
      case 65604:
         if (this.timer == 30) {
            for(i = 0; i < this.actors.length; i++) {
               if ((a = this.actors[i])[0] != -1) {
                  a[25]++;
               }
            }
            this.pendingFlags |= 0xff;
            playSound(17);
         }
         if (this.timer >= 30 && (this.inputBits & 3145760) != 0) {
            int winnerFound = 0;
            for(i = 0; i < this.actors.length; i++) {
               // A winner is any actor whose win count has reached colCount.
               if ((a = this.actors[i])[25] >= this.colCount) {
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

      for(i = 0; i < this.stageCols * this.stageRows; i++) {
         int[] c;
         switch((c = this.cells[i])[0]) {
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

      updateParticles();
      updateCamera();
      if ((this.inputBits & 1024) != 0) updateBlink();
      if (this.playerState[0] == -1) {
         int totalX = 0;
         int totalY = 0;
         int totalZ = 0;
         int count = 0;
         for(i = 0; i < this.actors.length; i++) {
            int[] c;
            if ((c = this.actors[i])[0] != -1) {
               totalX += c[2];
               totalY += c[3];
               totalZ += c[4];
               count++;
            }
         }
         // The count check prevents a division by zero when no actor is alive.
         if (count != 0) followCamera(totalX / count, totalY / count, totalZ / count);
      } else {
         followCamera(this.playerState[2], this.playerState[3], this.playerState[4]);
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
      this.timer++;
   }

   public final void render2(Graphics canvas) {
      int pitch = this.viewPitch;
      int yaw = this.viewYaw;
      int range = this.viewRange;
      int i;
      if (this.stage == 65537 || this.stage == 65600 || this.stage == 65536) {
         int cw = this.stageCols * 256;
         int ch = this.stageRows * 256;
         int x2 = cw / 2;
         int y2 = ch / 2;
         if (this.timer < 45) {
            GameState.viewMode = 3;
            // The division happens before the multiplication. For example, with 10 columns cw is
            // 2560, x2/30 is 42, and at tick 30 camX is 2560 - 1260 = 1300.
            this.camX = cw - x2 / 30 * this.timer;
            this.camY = 256;
            this.camZ = ch - y2 / 30 * this.timer;
            pitch = 0;
            yaw = 10;
            range = 2304;
         } else if (this.timer < 90) {
            GameState.viewMode = 3;
            int step = this.timer - 45;
            this.camX = 0 + x2 / 30 * step;
            this.camY = 256;
            this.camZ = ch - y2 / 30 * step;
            pitch = 0;
            yaw = 10;
            range = 2304;
         } else {
            GameState.viewMode = 2;
            followCamera(this.playerState[2], this.playerState[3], this.playerState[4]);
            // The view range zooms from double to normal. At tick 90 the factor is 60/30, so range
            // is doubled, and from tick 110 on it is clamped at 30/30.
            range = this.viewRange * Math.max(60 - (this.timer - 90) * 3 / 2, 30) / 30;
         }
      } else if (this.stage == 65569) {
         pitch = 0;
         yaw = 30;
         range = 1536;
         this.camX = this.playerState[2];
         this.camY = this.playerState[3];
         this.camZ = this.playerState[4];
      }

      setView(this.camX, this.camY, this.camZ, pitch, yaw, range);
      setViewport(this.offscreen, 0, 0, 176, 182, this.lightLevel);
      clearBuffer(this.offscreen);
      beginDepthLayer(this.offscreen, 4096);
      if ((this.renderFlags & 0x20000) != 0) {
         if (this.figures[13] != null) {
            renderFigure(this.offscreen, 0, 0, 0, 0, 0, 0, 4096, 4096, 4096, 13, 0, 0);
         } else {
            renderFloor(this.offscreen, false);
         }

         drawTiles(this.offscreen);
      }

      if ((this.renderFlags & 0x200000) != 0) {
         renderFloor(this.offscreen, true);
      }

      if ((this.renderFlags & 0x80000) != 0) {
         renderObjects(this.offscreen);

         for(i = 0; i < this.items.length; i++) {
            renderItem(this.offscreen, this.items[i]);
         }
      }

      if ((this.renderFlags & 0x100000) != 0) {
         renderGroundMarks(this.offscreen);
      }

      if ((this.renderFlags & 0x40000) != 0) {
         for(i = 0; i < this.actors.length; i++) {
            renderEntity(this.offscreen, this.actors[i]);
         }

         for(i = 0; i < this.effects.length; i++) {
            drawEffectSprite(this.offscreen, this.effects[i]);
         }

         for(i = 0; i < this.marks.length; i++) {
            drawProjectile(this.offscreen, this.marks[i]);
         }
      }

      drawDepthLayer(this.offscreen, 4096);
      drawGridTiles(this.offscreen);
      drawEffects(this.offscreen);
      drawNumbers(this.offscreen);

      for(i = 0; i < this.overlays.length; i++) {
         drawPulse(this.offscreen, this.overlays[i]);
      }

      renderSprites(this.offscreen);
      if (this.stage != 65552 && this.stage != 65604) {
         if (this.stage == 65537 || this.stage == 65600) {
            if (this.timer > 35 && this.timer < 55) {
               // This fades up and back down: 0 at ticks 35 and 55, 255 at tick 45. For example,
               // tick 40 gives 255 - 127 = 128.
               renderFade(this.offscreen, 255 - Math.abs(this.timer - 45) * 255 / 10);
            }

            if (this.timer > 80 && this.timer < 100) {
               renderFade(this.offscreen, 255 - Math.abs(this.timer - 90) * 255 / 10);
            }
         }
      } else {
         // The fade ramps from 0 to 64 over the first 10 ticks, then holds.
         renderFade(this.offscreen, Math.min(this.timer, 10) * 64 / 10);
      }

      this.offscreen.flush();
      setClipRect(canvas, 0, 0, 176, 220);
      int y;
      String text;
      switch(this.stage) {
      case 65537:
         y = 91;
         if (this.timer < 30) {
            // The title slides in from y = -129 at tick 0 to 91 at tick 30. It then slides out
            // after tick 90, reaching 311 at tick 120, below the 220-pixel screen.
            y = 91 + 220 * (this.timer - 30) / 30;
         } else if (this.timer > 90) {
            y = 91 + (this.timer - 120 + 30) * 220 / 30;
         }

         // The label is built from slotIndex / 7 and slotIndex % 7, so slot 15 shows as 2-1.
         // Multiples of 7 show langNames[10] in place of 0.
         if (this.slotIndex % 7 == 0) {
            text = new String(langNames[9] + " " + Integer.toString(this.slotIndex / 7) + "-" + langNames[10]);
            drawText(canvas, 0, text, (176 - textWidth(0, text)) / 2, y, 0);
         } else {
            text = new String(langNames[9] + " " + Integer.toString(this.slotIndex / 7) + "-" + Integer.toString(this.slotIndex % 7));
            drawText(canvas, 0, text, (176 - textWidth(0, text)) / 2, y, 0);
         }

         drawText(canvas, 0, langNames[4], (176 - textWidth(0, langNames[4])) / 2, y + 12, 0);
         break;
      case 65552:
         // This text slides up from y = 110 to y = 24 between ticks 67 and 77.
         drawText(canvas, 0, langNames[14], (176 - textWidth(0, langNames[14])) / 2, 110 - Math.min(Math.max(this.timer - 67, 0), 10) * 86 / 10, 0);
         if (this.timer >= 75) {
            // When flag 0x20 is set, the rows move up 12 pixels to make room for an extra line.
            y = 88 + ((this.flags & 0x20) != 0 ? -12 : 0);
            drawText(canvas, 0, langNames[8], 22, y, 0);
            drawNumber(canvas, 125, y, 0, this.timeA, 5);
            y += 12;
            drawText(canvas, 0, langNames[21], 22, y, 0);
            drawNumber(canvas, 125, y, 0, this.timeB, 5);
            y += 35;

            if((this.flags & 0x20) != 0) {
               Math.max(80 - this.timer, 0);
               drawText(canvas, 0, langNames[23], (176 - textWidth(0, langNames[23])) / 2, y, 0);
            }
         }
         break;
      case 65568:
         drawText(canvas, 0, langNames[11], (176 - textWidth(0, langNames[11])) / 2, 110, 0);
         break;
      case 65569:
         drawText(canvas, 0, langNames[22], 88, 82, 0);
         break;
      case 65600:
         if (this.timer < 60) {
            drawText(canvas, 0, langNames[5], (176 - textWidth(0, langNames[5])) / 2, 110, 0);
            int value = this.score;
            for(i = 0; i == 0 || value != 0; i++, value /= 10) {
               drawText(canvas, 0, Integer.toString(value % 10), (176 - textWidth(0, langNames[5])) / 2 + textWidth(0, langNames[5]) + 4, 110, 0);
            }
         }

         if (this.timer >= 70) {
            drawText(canvas, 0, langNames[6], (176 - textWidth(0, langNames[6])) / 2, 110, 0);
         }
         break;
      case 65602:
         drawText(canvas, 0, langNames[13], (176 - textWidth(0, langNames[13])) / 2, 110, 0);
         break;
      case 65603:
         drawText(canvas, 0, langNames[3], (176 - textWidth(0, langNames[3])) / 2, 110, 0);
         break;
      case 65604:
         {
            // The box has one 10-pixel column per possible win plus one column for the actor icon.
            int boxWidth = (this.colCount + 1) * 10;
            int boxHeight = this.rowCount * 12;
            int left = (176 - boxWidth) / 2;
            int top = (220 - boxHeight) / 2;
            drawScanlines(canvas, left - 4, top - 4, boxWidth + 8, boxHeight + 8);

            for(int row = 0; row < this.rowCount; ++row) {
               int[] actor = this.actors[row];
               drawUnitIcon(canvas, left, top + row * 12 + 5, 2, row);

               for(int win = 0; win < actor[25]; ++win) {
                  drawUnitIcon(canvas, left + win * 10 + 12, top + row * 12 + 5, 4, 0);
               }
            }

            int labelX = (176 - textWidth(0, langNames[15]) - 10) / 2;

            for(i = 0; i < this.rowCount; ++i) {
               int[] actor;
               if ((actor = this.actors[i])[0] != -1) {
                  drawUnitIcon(canvas, labelX, 161, 2, i);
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
      this.pendingFlags = 2;
      drawHud(canvas);
   }
}
