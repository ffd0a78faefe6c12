import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * All state is static. Positions are fixed point with 8 fractional bits: >> 8 gives a cell, << 8
 * makes one. -1 marks an unset value in many fields.
 */
final class GameScreen extends FullCanvas implements Runnable
{
    static boolean[] flags = new boolean[56];
    static Graphics graphics;
    
    static int combo2 = 0;

    static int frame;
    static long animTick;
    
    static int lastKey = -1;
    static int score;
    
    static int cameraX;
    static int cameraY;
    
    static boolean paused;

    static int hintIndex = -1;

    static byte[] keyStates = new byte[23];

    static String message2;
    static int lastSelection;

    static int[] bestScores;
    
    static int cursor = -1;

    static byte[][] levelData;
    static byte difficulty = -1;
    static int currentLevel = -1;
    static RecordStore recordStore = null;
    
    static byte phase = 0;
    static int gameState = 0;

    static byte[] buffer = new byte[28];
    static int lives = 0;

    static boolean hasTarget;
    static String caption;

    static int[] eventData = new int[5];
    static int bonus;
    
    static int cachedTileX = -1;
    static int cachedTileY = -1;

    static Layer[] sprites;
    static int viewOffset;

    static short currentBits;
    static byte[][] tableRows;
    static short[] heights;
    static short[] cellEnergy;
    static int boardY;

    static int bestPathCost = -1;
    static int anchorX;

    static int columnCount;
    static int linkCount;
    static int drawCount;
    static byte chainCount;
    static byte blockedFlag;
    static int segmentCount;
    static short[][] segments;
    static int anchorA;
    static int anchorB;
    
    static byte comboCount;
    
    static Layer cursorSprite;
    static byte animId;
    static int frameIndex;
    static int prevX;
    static int targetX;
    static int targetY;
    static int prevViewX = -1;
    static int fallbackY;
    static byte dropMode;
    
    static int shake = 0;
    static int levelHeight;
    static int lookAhead;
    static int lastEncoded;
    
    static int actionKind = 0;
    static byte actionTile;
 
    static int bias = 0;
    
    static final byte[] dirOffsets = { 5, 8, 4, 6, 10, 14 };
    
    static final byte[] actionTiles = new byte[16];

    static int currentAction;
    
    static int hitDelay;
    static int flashTimer;
    static int flashValue;
    static int combo;
    static int hitIndex;
    static int targetAction;
    static int airTime;
    static int targetColumn;
    static int chosenColumn;
    static byte fallCounter;
    static int cooldown;
    static int dangerDistance;

    static byte comboMode;
    static long lastTickTime;
    static int idleTicks;
    static byte[] availableTypes;
    static int coins;
    static int pendingScore;
    static byte lockFlag;
    static int[] counters;
    static int countdown;
    static boolean eventPending;  
    static byte[] costTable;

    static boolean hasFloor;
    static int destY;
    static int destRow;
    static int lastTime;
    static byte slideStep;
    static long dodgeStart;
    static byte deathTimer;
    static byte commandType;
    static byte[] itemIds;
    static byte[] itemFlags;
    static byte[] tileMultiplier;
    static int commandStart;
    static int commandDelay;
    static int chainIndex;
    static byte[] commandQueue;
    static byte historyCount;
    static boolean slowed;
    static byte[] actionAnimIds;
    static byte[] holdAnims;
    static boolean[] holdFlags;
    static byte[] priorityKeys;
    static boolean allowAll;
    static int approachX;
    static int active;
    static int ability;
    static int curSpeed1;
    static int curSpeed2;
    static int accel1;

    static final void updateMotion()
    {
        if(destY == -1)
        {
            flags[34] = false;
            short[] segment;
            short cell = (short)(targetX >> 8);
            // Each segment is {first cell, last cell, destination cell}, and the range is
            // inclusive at both ends. The first match wins.
            for(int i = 0; i < segmentCount; i++)
            {
                if((segment = segments[i])[0] > cell || cell > segment[1])
                    continue;
                destY = segment[2] << 8;
                break;
            }

            if(actionKind != 0)
                resetPosition(true, false);

            // outside every segment: snap to the nearest end
            if(destY == -1)
            {
                // Needs at least one segment. A cell left of the first segment snaps to it; any
                // other miss snaps to the last segment.
                if(cell < segments[0][0])
                    segment = segments[0];
                else
                    segment = segments[segmentCount - 1];
                destY = segment[2] << 8;
            }
            lastTime = frame;
            slideStep = 0;
            destRow = searchSlot(destY, 6);
            if(curSpeed1 == 0 && !allowAll)
            {
                startTransition(15);
                return;
            }
            startTransition(16);
            return;
        }

        int elapsed = frame - lastTime;
        // A negative difference means frame is now behind lastTime. It is forced to 256 so the
        // slide phase starts at once instead of waiting.
        if(elapsed < 0)
            elapsed = 256;

        // The approach phase lasts 256 frames from lastTime. After that, one call posts the event
        // (slideStep 0) and the next call commits the move (slideStep 1).
        if(elapsed < 256)
        {
            updateCostTable();
            int column;
            if((column = chooseColumn()) == -1)
                setCameraTarget(targetX, 0, 0, false, true);
            setTarget(column, targetX);

            if(animId != 15 && active > 0)
                targetX = targetX + 768;
            if(fallbackY != -1 && targetY < fallbackY)
            {
                targetY = targetY + 6144;
                if(targetY > fallbackY)
                    targetY = fallbackY;
            }

        }
        else if(slideStep == 0)
        {
            if(destY > targetX)
            {
                lastKey = 10;
                eventData[0] = targetX;
                eventData[1] = destY;
                eventData[2] = -1;
                eventData[3] = 0;
                eventData[4] = 2;
                eventPending = true;
            }
            slideStep = 1;
        } else
        if(slideStep == 1)
        {
            setMode(6);
            startTransition(0);
            cachedTileX = cachedTileY = -1;
            // forward has to be taken before targetX is overwritten with destY. Afterwards the two
            // would always compare equal.
            boolean forward = false;
            if(destY > targetX)
                forward = true;
            targetX = destY;
            targetY = destRow;
            fallbackY = destRow;
            setCameraTarget(destY, 0, 0, false, true);
            setCameraTarget(destRow, 0, 0, false, false);
            // Clearing destY makes the next call pick a new segment from scratch.
            destY = -1;
            hitDelay = -1;
            setActionState(0);
            bias = 0;
            airTime = -1;
            flags[29] = false;
            anchorB = anchorA = -1;
            processCommands();
            setState(32);
            updateCostTable();
            if(forward == false)
                updateCamera(true, true);
            cooldown = 30;
        }
    }

    static final void finishMotion()
    {
        if(combo == 2)
            scoreLanding();

        shake = 0;
        if(actionKind != 0)
            stepMovement();
        applyState(false, true, true);

        // When currentAction is 1, comboMode is kept for a later call rather than cleared.
        if(currentAction == 1)
            return;
        if(comboMode != -1 && animId != comboMode)
            startTransition(comboMode);
        comboMode = -1;
        if(flags[21])
        {
            if(flags[32] && !paused && curSpeed1 != 0x3300)
                setCameraTarget(targetX, 0x3300, 0, false, true);
            flags[32] = false;
            setState(32);
        }
    }

    static final void handleKeyPress(int action)
    {
        if(flags[26] || curSpeed1 == 0)
            return;
        int phaseId = 30;
        if(action == 2048)
            phaseId = 29;
        // Pressing the active action again within 2 ticks counts as a double press. lastTickTime
        // is then reset to -1 so that a third press starts a fresh pair; a negative elapsed never
        // matches.
        if(action == currentAction)
        {
            int start = 0;
            int elapsed = (int)(animTick - lastTickTime);
            // second press within two ticks
            if(lastTickTime != -1L && elapsed >= 0 && elapsed <= 2)
            {
                if(action == 1024)
                {
                    setState(1);
                    endTurn();
                } else
                if(action == 2048)
                {
                    handleModeChange(-1);
                    scoreLanding();
                }
                endTurn();
                lastTickTime = -1L;
            } else
            {
                lastTickTime = animTick;
            }
            return;
        }
        if(actionKind != 0)
            return;
        int start = 0;
        // 0x2120 tests actions 0x2000, 0x100 and 0x20. Only those can start a new action here.
        if((currentAction & 0x2120) != 0)
        {
            if(animId != 15)
                start = 1;
        } else
        if(currentAction == 4 && flashTimer == 0)
        {
            if(action == 1024)
                flashTimer = 11;
            else
                flashTimer = 12;
            flashValue = 256;
        }
        if(start != 0)
        {
            commandType = 0;
            lastTickTime = animTick;
            setState(action);
            if(!paused && curSpeed1 < 0x3300)
                setCameraTarget(targetX, 0x3300, accel1, false, true);
            setPhase(phaseId, true, true, false, 0);
            if(action == 1024)
                pushTile(20);
            else
                pushTile(19);
            shake = -8575;
        }
    }

    static final void applyState(boolean withPhase, boolean withPosition, boolean withOverlay)
    {
        refreshGrounded();
        if(actionKind == 0)
        {
            updateDropMode();
            if(withOverlay)
                drawOverlay();
            if(withPhase)
            {
                int phaseId = 0;
                int variant = 0;
                if(currentAction == 512)
                {
                    if(flags[28])
                        phaseId = 11;
                    else
                        phaseId = 8;
                    if(combo >= 5)
                        variant = 2;
                }
                if(dropMode == 2 || dropMode == 3)
                {
                    if(flags[28])
                        phaseId = 8;
                    // Drop modes 2 and 3 add 1 or 2 to the base. For example, without flags[28]
                    // and outside action 512 the result is 1 or 2; with flags[28] it is 9 or 10.
                    phaseId += dropMode - 1;
                    variant = 0;
                }
                if(phaseId >= 0)
                    setPhase(phaseId, false, false, false, variant);
            }
        }
        if(withPosition)
        {
            flags[25] = false;
            // && binds tighter than ||, so this reads fallbackY == -1 || (dangerDistance > 8 &&
            // dropMode != 4). With dropMode 4 a far target is kept as long as one exists.
            if(fallbackY == -1 || dangerDistance > 8 && dropMode != 4)
            {
                setState(1);
                // prevViewX / 8 * 8 drops the remainder toward zero, e.g. 27 becomes 24 and -27
                // becomes -24.
                setCameraTarget(prevViewX / 8 * 8, 0, 0, false, true);
                targetX = easeTarget(true);
                setTarget(targetY, targetY);
                return;
            }
            targetY = fallbackY;
            setTarget(targetY, fallbackY);
            if(!paused && curSpeed1 > 0x3300)
                setCameraTarget(targetX, 0x3300, accel1, false, true);
            setCameraTarget(targetY, 0, 0, true, false);
            if(dropMode == 4 && flags[19] && currentAction != 1)
            {
                dropMode = 1;
                setState(1);
            }
            if(dropMode == 5)
            {
                dropMode = 1;
                // dodgeStart is -1 when idle. The first dodge spends counters[6] and starts
                // countdown 20. After more than 65 ticks the window re-arms, and any other drop
                // mode clears it.
                if(dodgeStart == -1L)
                {
                    counters[6]--;
                    countdown = 20;
                    dodgeStart = animTick;
                } else
                {
                    int elapsed;
                    if((elapsed = (int)(animTick - dodgeStart)) > 65)
                        dodgeStart = -1L;
                }
            } else
            {
                dodgeStart = -1L;
            }
        }
    }

    static final boolean hasResources(int minChain, int minCoins)
    {
        if(chainCount >= minChain && coins >= minCoins && blockedFlag == 0)
            return true;
        else
            return false;
    }

    static final void updateEnding()
    {
        if(currentAction == 1)
            return;
        // limit is 200 cells (0xc800) above boardY, and the flag band starts 8 cells (2048)
        // earlier.
        int limit = boardY - 0xc800;

        if(targetX >= limit - 2048)
        {
            flags[34] = true;
            if(targetX >= limit || curSpeed1 == 0)
                if(deathTimer == 0)
                {
                    refreshGrounded();
                    if(allowAll || currentAction == 0x10000)
                        setCameraTarget(targetX, 0, 0, false, true);
                    else
                    {
                        scoreLanding();
                        setState(0x10000);
                        refreshSprite(false);
                    }
                } else
                if(deathTimer == 4)
                {
                    setCameraTarget(targetX, 0, 0, false, true);
                    setCameraTarget(targetY, 0, 0, false, false);
                    Object obj = null;
                    refreshSprite(true);
                }
            return;
        } else
        {
            deathTimer = 0;
            return;
        }
    }

    static final void setTileFlags(int index, int flagBits, int id)
    {
        itemFlags[index] = (byte)flagBits;
        itemIds[index] = (byte)id;
    }

    static final boolean canUseSkill(int skill)
    {
        if(skill <= 0)
            return false;
        if(skill == 9 && currentAction != 2)
            return false;
        if(currentAction == 4)
            return true;
        byte level = 0;
        int abilityValue = 0;
        // Maps ability to a level: -8575 gives 0, -10660 gives 1, -12666 or lower gives 2, and any
        // other value stays 0. Items with flag bit 0x20 remap the level through tileMultiplier.
        if((abilityValue = ability) != -8575)
        {
            if(abilityValue == -10660)
                level = 1;
            else
            if(abilityValue <= -12666)
                level = 2;
        }
        if((itemFlags[skill] & 0x20) != 0)
            level = tileMultiplier[level];
        int k = 0;
        // (approachX - targetY) >> 8 in cells. While curSpeed2 is negative, the skill needs at
        // least `level` cells of clearance.
        if(approachX - targetY >> 8 < level && curSpeed2 < 0)
            return false;
        return true;
    }

    static final byte peekCommand()
    {
        // historyCount -1 means the queue is empty. The value 0 returned then doubles as "no
        // command".
        if(historyCount == -1)
            return 0;
        else
            return commandQueue[historyCount];
    }

    static final void popCommand()
    {
        int tile = -1;
        commandType = peekCommand();
        if(commandType == 0)
            return;
        historyCount--;
        if(commandType == 3)
        {
            // Consecutive type-3 commands on top of the stack merge into one. Any run of two or
            // more becomes type 4 with tile 2; a single one is type 3 with tile 1.
            int repeats = 0;
            byte next = 0;
            while((next = peekCommand()) == 3) 
            {
                repeats++;
                historyCount--;
            }
            if(repeats == 0)
            {
                byte lastType = -1;
                int index;
                // availableTypes holds at most 32 entries, terminated by -1. index - 1 is only
                // used after lastType was found, so index is at least 1 there.
                for(index = 0; index < 32; index++)
                {
                    if(availableTypes[index] == -1)
                        break;
                    lastType = availableTypes[index];
                }
                // A lone type 3, while the last available type is 1 and anim 31 plays, upgrades in
                // place: the type becomes 2, anim becomes 32 and costTable[1] is charged. It
                // returns before pushTile and before commandStart is stamped.
                if(lastType == 1 && animId == 31)
                {
                    animId = (byte)32;
                    availableTypes[index - 1] = 2;
                    pendingScore -= costTable[1];
                    lockFlag = (byte)255;
                    return;
                }
            }
            if(repeats > 1)
                repeats = 1;
            tile = 1 + repeats;
            commandType = (byte)(3 + repeats);
        }
        if(commandType == 6)
            tile = 8;
        if(commandType == 7)
            tile = 9;
        if(commandType == 8)
            tile = 10;
        if(commandType == 5)
            tile = 12;
        if(commandType == 10)
            tile = 5;
        if(commandType == 12)
            tile = 7;
        if(commandType == 11)
            tile = 6;
        if(tile != -1)
            pushTile(tile);
        // processCommands measures hold time from this frame.
        commandStart = frame;
    }

    static final boolean pushCommand(byte command, int keyIndex)
    {
        // Commands are queued only while currentAction has bit 2 or bit 4 set.
        if((currentAction & 6) != 0)
        {
            if(comboCount != -1 && comboCount <= 2 && curSpeed2 < 0)
            {
                // comboMode 15 is left for finishMotion to start as a transition.
                comboMode = 15;
                return false;
            }
            if(command == 7)
                if(animId == 38)
                {
                    if(frameIndex < cursorSprite.getFrameCount())
                        return false;
                    commandType = 0;
                } else
                if(animId == 39)
                {
                    if(frameIndex < cursorSprite.getFrameCount())
                        return false;
                    if(commandType == 8)
                        return false;
                    commandType = 0;
                    frameIndex = 0;
                    command = 8;
                } else
                {
                    return false;
                }
            if(command == 5)
            {
                int typeCount = 0;
                // Only one type-5 command may be queued at a time, and none while the last
                // available type is 12.
                for(int k = 0; k <= historyCount; k++)
                {
                    if(commandQueue[k] == 5)
                        return false;
                }

                for(typeCount = 0; typeCount < 32 && availableTypes[typeCount] != -1; typeCount++);
                if(typeCount > 0 && availableTypes[typeCount - 1] == 12)
                    return false;
            }
            commandQueue[++historyCount] = command;
            chainIndex = -1;
            // chainIndex records the key to watch for hold-type items (flag bit 8) only. It is -1
            // for every other item.
            if((itemFlags[command] & 8) != 0)
                chainIndex = keyIndex;
            return true;
        } else
        {
            return false;
        }
    }

    static final void processCommands()
    {
        updateCooldown(3);
        int j = 0;
        if(allowAll)
        {
            // The next command is popped only when none is active, or when another type 3 sits
            // under an active type 3. canUseSkill(0) is false, so an empty queue pops nothing.
            if(commandType == 0 || commandType == 3 && peekCommand() == 3)
            {
                byte next = peekCommand();
                if(canUseSkill(next))
                    popCommand();
            }
            if(commandType == 9)
                commandType = 0;
            else
            if(commandType != 0)
            {
                byte bits = itemFlags[commandType];
                boolean flag = flags[21];
                byte transition = -1;
                if((bits & 8) != 0)
                {
                    // commandDelay is the number of frames held since commandStart while the key
                    // state is 1 or 2, and -1 once it is released.
                    if(chainIndex != -1 && (keyStates[chainIndex] == 1 || keyStates[chainIndex] == 2))
                        commandDelay = frame - commandStart;
                    else
                        commandDelay = -1;
                    if(commandType == 5)
                    {
                        // Type 5 plays 35 while starting, then 36 once released, provided
                        // flags[21] is set or at least 4 frames have played.
                        if(animId != 36)
                            transition = 35;
                        if(commandDelay == -1 && (animId != 36 || !flag) && (flag || frameIndex >= 4))
                            transition = 36;
                    }
                }
                // Flag bit 4 overrides any hold transition with the item's own id.
                if((bits & 4) != 0)
                    transition = itemIds[commandType];
                if(transition != -1)
                    startTransition(transition);
            }
        } else
        if(idleTicks == -1)
        {
            // Empties the queue by walking historyCount down to -1.
            for(; historyCount != -1; historyCount--);
        }
        if(animId != 35 && flags[21])
        {
            commandType = 0;
            commandDelay = -1;
        }
    }

    static final int findPathCost(int posX, int posY)
    {
        int cellX = posX >> 8;
        int cellY = posY >> 8;
        decodeTileBits(cellX, cellY, 2);
        // currentBits of zero means no path data, reported as -1.
        if(0 != currentBits)
            return extractBits(3);
        else
            return -1;
    }

    static final int getStepDelay(int modeA, int modeB)
    {
        int delay = 8;
        // Returns 12 cells only when both modes match and are 2 or 3; otherwise 8.
        if(modeA == modeB && (modeA == 2 || modeA == 3))
            delay = 12;
        return delay;
    }

    static final void startAction(int step, boolean slow)
    {
        if(0 == step || actionKind != 0 || currentAction == 64 || currentAction == 512)
            return;

        slowed = slow;
        setActionState(0);
        // Lanes run 1 to 5, matching valid dirOffsets indices. A step that the clamp absorbs (e.g.
        // lookAhead 5 with step +1) changes nothing and returns.
        byte lane = (byte)clampRange(lookAhead + step, 1, 5);
        if(lane == lookAhead)
            return;
        int laneTarget = findColumn(lane);
        boolean allowed = false;
        refreshGrounded();
        
        if(currentAction == 128)
        {
            if(combo <= 2)
                return;
            allowed = true;
            drawSpeedBar();
            fallCounter = 1;
            pushTile(11);
        } else
        if(allowAll && historyCount == -1)
        {
            if(fallCounter == 0)
            {
                fallCounter++;
                if(comboCount == -1 || comboCount > 1)
                {
                    int position;
                    if((position = getPlayerPosition()) > targetY)
                        position = targetY;
                    if(currentAction == 8 || currentAction == 4)
                    {
                        if(position < laneTarget)
                            allowed = true;
                    } else
                    {
                        allowed = true;
                    }
                    if(allowed)
                        pushTile(11);
                }
            }
        } else
        if(hitDelay != -1)
        {
            allowed = true;
            fallCounter = 1;
        } else
        {
            if((currentAction & 15392) == 0)
                return;
            if(flags[35] && step == -1)
                allowed = false;
            else
            {
                allowed = true;
                if(step == -1)
                {
                    int pathCost = findPathCost(targetX, laneTarget);
                    // Moving back (step -1) is allowed only if the height gap to the target lane
                    // and the gap at a probe 16 cells ahead both stay within getStepDelay cells.
                    allowed = lastEncoded - laneTarget >> 8 <= getStepDelay(dropMode, pathCost);
                    int slot = searchSlot(targetX + 4096, dirOffsets[lane]);
                    if(targetY - slot >> 8 > getStepDelay(dropMode, pathCost))
                        allowed = false;
                }
                if(allowed)
                {
                    // flags[36] is raised only around the hit check for a backward move, then
                    // always lowered.
                    if(step == -1)
                        flags[36] = true;
                    allowed = !checkHitSprites(targetX, laneTarget, dirOffsets[lane], false);
                    flags[36] = false;
                }
                if(currentAction == 8192)
                    setState(32);
            }
        }
        if(allowed)
        {
            if(lane != lookAhead)
                setActionState(dirOffsets[lane]);
            if(hitDelay != -1 && !allowAll)
            {
                resetPosition(true, false);
                triggerBonus(8);
                startTransition(12);
                return;
            }
        } else
        if(!allowAll)
        {
            flags[31] = true;
            setState(4096);
        }
    }

    static final void findKeyIndex()
    {
        // Once airTime is chosen (0 or more), it stays until reset to -1.
        if(airTime > -1)
            return;
        byte[] states = keyStates;
        for(int i = 0; i < priorityKeys.length; i++)
        {
            byte key;
            if((key = priorityKeys[i]) == -1)
                continue;
            // Key 10 also counts as pressed when key 17 is in state 1 or 3. Keys earlier in
            // priorityKeys win, and -1 entries are skipped.
            if(states[key] == 1 || states[key] == 3 || key == 10 && (states[17] == 1 || states[17] == 3))
            {
                airTime = i;
                return;
            }
        }

    }

    static final boolean shouldRetreat()
    {
        // 200 covers actions 128, 64 and 8. Only this branch can return true; each flash path
        // fires once, while flashTimer is 0.
        if(allowAll && (currentAction & 200) == 0)
        {
            if(currentAction == 2 && combo <= 2)
                return false;
            if(commandType == 0)
                return true;
            if(frameIndex >= cursorSprite.getFrameCount() - 1)
                return true;
            if(flashTimer == 0)
            {
                flashTimer = 13;
                flashValue = 4;
                return false;
            }
        } else
        if(currentAction == 512 && flashTimer == 0)
        {
            flashTimer = 13;
            flashValue = 2;
            return false;
        }
        return false;
    }

    static final int getPlayerPosition()
    {
        cursorSprite.refresh();
        // The sprite offset is in cells, so it is shifted into fixed point before being added to
        // targetY.
        int offset = cursorSprite.offset << 8;
        return targetY + offset;
    }

    static final boolean detectTarget()
    {
        boolean found = false;
        flags[25] = false;
        getPlayerPosition();
        int probeX = -1;
        int foundX = -1;
        int foundY = -1;
        for(int step = 0; step <= 3 && !found; step++)
        {
            // Probes 0, 8, 16 and 24 cells ahead (step*8 << 8 = step*2048) and stops at the first
            // hit.
            probeX = targetX + (step * 8 << 8);
            if(levelHeight == 8)
            {
                int slot;
                if((slot = searchSlot(probeX, 5)) != -1)
                {
                    found = true;
                    hitIndex = 5;
                    foundX = probeX;
                    foundY = slot;
                }
            }
            if(!found)
            {
                hitIndex = findLandingPlatform(probeX, -1);
                found = hitIndex != -1;
                flags[25] = found;
                foundX = probeX;
                foundY = chosenColumn << 8;
            }
        }

        if(found)
        {
            findKeyIndex();
            boolean inReach = false;
            int playerY = getPlayerPosition() >> 8;
            int minY = (foundY >> 8) - 8;
            int maxY = (foundY >> 8) + 12;
            if(targetX >= foundX)
                if(playerY >= minY && playerY <= maxY)
                    inReach = true;
                else
                if(playerY > maxY)
                {
                    targetAction = -1;
                    hitIndex = -1;
                    return false;
                }
            hasFloor = false;
            // targetAction must be read from levelHeight before setMode(hitIndex) overwrites
            // levelHeight. Height 5 is mapped to 8.
            if(levelHeight != 5)
                targetAction = levelHeight;
            else
                targetAction = 8;
            setMode(hitIndex);
            targetColumn = probeX >> 8;
            flags[29] = true;
            setState(64);
            if(inReach)
                beginAttack();
            return true;
        } else
        {
            targetAction = -1;
            hitIndex = -1;
            return false;
        }
        
    }

    static final void beginAttack()
    {
        commandType = 0;
        // Defaults to 0 so holdAnims is never indexed with -1.
        if(airTime <= -1)
            airTime = 0;
        setState(128);
        playSound(2);
        pushTile(holdAnims[airTime]);
    }

    static final void updateChase()
    {
        findKeyIndex();
        int fallback = fallbackY;
        int position = getPlayerPosition();
        // The reach window runs from 8 cells below to 12 cells above fallbackY (2048 and 3072 in
        // fixed point), the same span detectTarget uses.
        int upper = fallback + 3072;
        int lower = fallback - 2048;
        boolean passed = false;
        int column = findColumn(actionTiles[targetAction]);
        boolean reached = false;
        if(fallback == -1)
        {
            if(targetX >> 8 >= targetColumn)
                passed = true;
        } else
        if(position > upper)
            passed = true;
        if(passed)
        {
            cancelAction();
            triggerBonus(4);
            return;
        }
        if(fallback != -1 && position <= upper && position >= lower)
        {
            beginAttack();
            return;
        }

        if(fallback != -1)
        {
            int distance = fallback - position >> 8;
            // Speed reduced to whole cells per step. For example, curSpeed2 0x3300 (13056) gives
            // 13056*73 >> 16 = 14. A speed under 8 is treated as 8.
            int speed = curSpeed2 * 73 >> 16;
            int slot = 0;
            if((slot = airTime) <= -1)
                slot = 0;
            if(slot != -1 && slot < holdFlags.length && holdFlags[slot] && speed >= 0)
            {
                int steps;
                // The wind-up animation starts within two steps of contact. For example, 30 cells
                // at speed 14 gives 2 steps, which triggers it.
                if((steps = distance / (speed < 8 ? 8 : speed)) <= 2)
                {
                    int anim = actionAnimIds[slot] + 0;
                    if(animId != anim)
                        startTransition(anim);
                }
            }
        }
    }

    static final void beginRetreat()
    {
        flags[32] = true;
        // A retreat needs a target and curSpeed1 above 0xc80 (3200, 12.5 cells in fixed point).
        // Otherwise it falls back to bonus 16.
        if(fallbackY >= 0 && curSpeed1 > 0xc80)
        {
            targetY = fallbackY;
            setCameraTarget(targetY, 0, 0, true, false);
            if(airTime >= 0)
            {
                int anim = actionAnimIds[airTime];
                // Hold-type slots use the next animation id. cancelAction uses id + 2 for a
                // release beyond 20 cells.
                if(holdFlags[airTime])
                    anim++;
                setPhase(anim, true, true, false, 0);
            }
            applyState(false, false, true);
        } else
        {
            triggerBonus(16);
        }
    }

    static final void setTarget(int target, int reference)
    {
        // -1 in either argument clears both the target and dangerDistance.
        if(target == -1 || reference == -1)
        {
            fallbackY = -1;
            dangerDistance = -1;
        } else
        {
            fallbackY = target;
            cursorSprite.refresh();
            // dangerDistance is in cells. It is measured from the sprite-adjusted position when
            // the sprite offset is negative, otherwise from targetY.
            if(cursorSprite.offset < 0)
                dangerDistance = getPlayerPosition() - fallbackY >> 8;
            else
                dangerDistance = targetY - fallbackY >> 8;
        }
    }

    static final void setActionState(int kind)
    {
        actionKind = kind;
        if(kind == 0)
        {
            actionTile = -1;
            return;
        } else
        {    
            actionTile = actionTiles[kind];
            findColumn(actionTile);
            return;
        }
    }

    static final void setMode(int mode)
    {
        levelHeight = mode;
        lookAhead = actionTiles[mode];
        // The cost table must be refreshed for the new mode before chooseColumn reads it.
        updateCostTable();
        setTarget(chooseColumn(), targetY);
    }

    static final void cancelAction()
    {
        byte tile = actionTiles[targetAction];
        int columnY;
        if((columnY = findColumn(tile)) != -1)
        {
            int distance = columnY - targetY >> 8;
            if(airTime >= 0 && holdFlags[airTime] && distance > 20)
                startTransition(actionAnimIds[airTime] + 2);
        }
        // setMode reads targetAction, so it must run before targetAction is cleared to -1.
        setMode(targetAction);
        hitIndex = -1;
        targetAction = -1;
        airTime = -1;
        setCameraTarget(targetX, curSpeed1, 0, false, true);
        flags[25] = false;
    }
}
