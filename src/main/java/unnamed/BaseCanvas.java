/*
 * Turns platform key events into bitmask state and manages two soft key labels. keyPressed and
 * keyReleased only accumulate bits into newPresses and newReleases. Each updateKeys call folds
 * those into pressedKeys and heldKeys, which isHeld, isPressed and getPressedDigit then read, so
 * input seen by game logic changes only at updateKeys. Soft key labels are stored as string ids
 * and drawn with GameScreen.font. swapSoftKeys exchanges which side a given side index and soft
 * key code map to.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends Canvas {
    /**
     * Pending presses and releases gathered from events since the last updateKeys.
     */
    private static int newPresses;
    private static int heldKeys;
    /**
     * Holds only the presses folded in by the latest updateKeys and is replaced on the next call.
     */
    private static int pressedKeys;
    private static int newReleases;
    /**
     * A value of -1 means no label, and drawSoftKeys skips that side.
     */
    private static int leftSoftKey = -1;
    private static int rightSoftKey = -1;
    public static boolean swapSoftKeys;
    public static final int[][] indexTable = {
        {2, -1, 3, 22},
        {4, -1, 5, 23},
        {4, -1, 6, 24},
        {7, -1, 8, 25},
        {7, -1, 9, 26},
        {7, -1, 10, 27},
        {11, -1, 12, 28},
        {11, -1, 13, 29},
        {14, -1, 15, 30},
        {16, -1, 17, 31},
        {18, -1, 19, 32},
        {20, -1, 21, 33},
        {20, -1, 22, 34},
        {18, -1, 23, 35},
        {24, -1, 25, 36},
        {26, -1, 27, 37},
        {26, -1, 28, 38},
        {16, -1, 29, 39},
        {2, -1, 30, 40},
        {31, -1, 32, 41}
    };
    // Copies the keys pressed since the last call into pressedKeys and updates heldKeys
    public static final void updateKeys() {
        pressedKeys = newPresses;
        // Presses are added before releases are removed. A key pressed and released between two
        // calls, e.g. 53 giving 0x1010, shows in pressedKeys for one frame but is not left held.
        heldKeys = (heldKeys | newPresses) & ~newReleases;
        newReleases = 0;
        newPresses = 0;
    }

    // Returns non-zero if the given key bit(s) are currently held
    public static final int isHeld(int mask) {
        // Returns the masked bits rather than a boolean, so callers compare with 0. A mask with
        // several bits tests whether any of them is held.
        return heldKeys & mask;
    }

    // Returns non-zero if the given key bit(s) were pressed before the last updateKeys
    public static final int isPressed(int mask) {
        return pressedKeys & mask;
    }

    /**
     * Several digit keys set two bits. For example, 50 sets 0x200, which getPressedDigit reads as
     * 2, plus 0x1, which -59 also sets (1048577 = 0x100000 | 0x1). A mask on the low bits
     * therefore responds to either key.
     */
    public void keyPressed(int keyCode) {
        switch(keyCode) {
        case 35:
        	newPresses |= 0x80;
        	return;
        case 42:
        	newPresses |= 0x20;
        	return;
        case 48:
        	newPresses |= 0x40;
        	return;
        case 49:
        	newPresses |= 0x100;
        	return;
        case 50:
        	newPresses |= 0x201;
        	return;
        case 51:
        	newPresses |= 0x400;
        	return;
        case 52:
        	newPresses |= 0x804;
        	return;
        case 53:
        	newPresses |= 0x1010;
        	return;
        case 54:
        	newPresses |= 0x2008;
        	return;
        case 55:
        	newPresses |= 0x4000;
        	return;
        case 56:
        	newPresses |= 0x8002;
        	return;
        case 57:
        	newPresses |= 0x10000;
        	return;
        }
        // Codes unmatched by the first switch fall through to this one and then to the soft key
        // switch. Unknown codes change nothing.
        switch(keyCode) {
        case -62:
        	newPresses |= 8388616;
        	return;
        case -61:
        	newPresses |= 4194308;
        	return;
        case -60:
        	newPresses |= 2097154;
        	return;
        case -59:
        	newPresses |= 1048577;
        	return;
        case -26:
        	newPresses |= 268435472;
        	return;
        }
        switch(keyCode) {
        case -4:
        case 4:
        	// The bit chosen depends on swapSoftKeys at the moment of the event.
        	newPresses |= swapSoftKeys ? 131072 : 262144;
        	return;
        case -1:
        case 1:
        	newPresses |= swapSoftKeys ? 262144 : 131072;
        	return;
        default:
        }
    }

    public void keyReleased(int keyCode) {
        // Uses the same mask for each code as keyPressed, so a release removes from heldKeys
        // exactly the bits its press added.
        switch(keyCode) {
        case 35:
        	newReleases |= 0x80;
        	return;
        case 42:
        	newReleases |= 0x20;
        	return;
        case 48:
        	newReleases |= 0x40;
        	return;
        case 49:
        	newReleases |= 0x100;
        	return;
        case 50:
        	newReleases |= 0x201;
        	return;
        case 51:
        	newReleases |= 0x400;
        	return;
        case 52:
        	newReleases |= 0x804;
        	return;
        case 53:
        	newReleases |= 0x1010;
        	return;
        case 54:
        	newReleases |= 0x2008;
        	return;
        case 55:
        	newReleases |= 0x4000;
        	return;
        case 56:
        	newReleases |= 0x8002;
        	return;
        case 57:
        	newReleases |= 0x10000;
        	return;
        }
        switch(keyCode) {
        case -62:
        	newReleases |= 8388616;
        	return;
        case -61:
        	newReleases |= 4194308;
        	return;
        case -60:
        	newReleases |= 2097154;
        	return;
        case -59:
        	newReleases |= 1048577;
        	return;
        case -26:
        	newReleases |= 268435472;
        	return;
        }
        switch(keyCode) {
        case -4:
        case 4:
        	newReleases |= swapSoftKeys ? 131072 : 262144;
        	return;
        case -1:
        case 1:
        	newReleases |= swapSoftKeys ? 262144 : 131072;
        	return;
        default:
        }
    }

    public static void clearKeys() {
        // Also drops pending events, so a key still down across this call only reappears after a
        // new press.
        pressedKeys = heldKeys = newReleases = newPresses = 0;
    }

    // Returns 0-9 for digit keys 0-9, or -1 if none pressed
    public static final int getPressedDigit() {
        // The checks run 1 through 9 and then 0, so if several digits were pressed together, the
        // first in that order wins.
        if (isPressed(256) != 0) return 1;   // KEY_NUM1
        if (isPressed(512) != 0) return 2;   // KEY_NUM2
        if (isPressed(1024) != 0) return 3;  // KEY_NUM3
        if (isPressed(2048) != 0) return 4;  // KEY_NUM4
        if (isPressed(4096) != 0) return 5;  // KEY_NUM5
        if (isPressed(8192) != 0) return 6;  // KEY_NUM6
        if (isPressed(16384) != 0) return 7; // KEY_NUM7
        if (isPressed(32768) != 0) return 8; // KEY_NUM8
        if (isPressed(65536) != 0) return 9; // KEY_NUM9
        return isPressed(64) != 0 ? 0 : -1;  // KEY_NUM0
    }

    // Sets the string id shown on the left (0) or right (1) soft key; -1 or -2 clears it
    public static void setSoftKey(int code, int side) {
        // With no swap, side 0 writes the left slot. With a swap, side 0 writes the right slot.
        // Any side other than 0 or 1 changes nothing.
        if (code == -2) code = -1;
	  	if (!swapSoftKeys && side == 0 || swapSoftKeys && side == 1) {
        	leftSoftKey = code;
        	return;
		 }
	  	if (!swapSoftKeys && side == 1 || swapSoftKeys && side == 0) {
	  		rightSoftKey = code;
	  	}
    }

    // Draw the soft key labels at the bottom of the screen
    public static void drawSoftKeys(Graphics g) {
        // Resets the clip to the full screen so earlier clipping cannot hide the labels. Each
        // label sits one font line height above the bottom edge.
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (leftSoftKey != -1) {
            GameScreen.font.drawStringById(g, 2, GameScreen.screenHeight - GameScreen.font.lineHeight, leftSoftKey);
        }
        if (rightSoftKey != -1) {
            // The right label is right-aligned by subtracting its measured width plus a 2-pixel
            // margin.
            GameScreen.font.drawStringById(g, GameScreen.screenWidth - GameScreen.font.getWidthById(rightSoftKey) - 2, GameScreen.screenHeight - GameScreen.font.lineHeight, rightSoftKey);
        }
    }

    public static void resetSoftKeys() {
        rightSoftKey = leftSoftKey = -1;
    }

    // Get the string id set for a soft key.
    // side: 0 = left key, 1 = right key
    public static int getSoftKey(int side) {
    	// Mirrors the side mapping in setSoftKey, so reading a side returns what was set for it.
    	// Other side values give -1.
    	return !swapSoftKeys && side == 0 || swapSoftKeys && side == 1
	  		? leftSoftKey
			: (!swapSoftKeys && side == 1 || swapSoftKeys && side == 0 ? rightSoftKey : -1);
    }

    // Open a URL via the platform.
    // Returns: 0 = connection not found, 1 = request accepted, 2 = the MIDlet must exit first
    public static int openUrl(String url) {
        try {
            // platformRequest returns true when the request can only be served after the MIDlet
            // exits. Exceptions other than ConnectionNotFoundException reach the caller.
            boolean mustExit = GameScreen.midlet.platformRequest(url);
            return !mustExit ? 1 : 2;
        } catch (ConnectionNotFoundException e) {
            return 0;
        }
    }
}
