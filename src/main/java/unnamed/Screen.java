package unnamed;

import javax.microedition.lcdui.Graphics;

// A screen that the game loop updates and paints: the menus, a level or a mini-game.
public interface Screen {
    void update();

    void paint(Graphics graphics);

    int getState();

    void setState(int state);

    // asks for a full redraw and restores the screen's soft keys
    void refresh();

    // true once the screen has ended and its caller may go on
    boolean isExitRequested();
}
