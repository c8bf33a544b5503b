package com.iplay._24II;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

// The MIDlet: starts the game canvas and its thread, and ends them on exit.
public class _24II extends MIDlet {
    private GameScreen game;

    protected void startApp() {
        if (game == null) {
            game = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(game);
        game.startThread();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.stopThread();
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
