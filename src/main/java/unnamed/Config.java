package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The sound manager: one MIDP player a sound, played only while sound is on.
public final class Config {
    public static boolean soundEnabled = true;
    // 0 intro, 1 menu, 2 and 3 countdown beeps, 4 explosion, 5 alert / click
    public static String[] soundFiles = {"/intro.wav", "/menu.wav", "/beep1.wav", "/beep2.wav", "/explosion.wav", "/alert.wav"};
    public boolean on;
    private Player[] players;
    private Player playing;

    public void allocate(int count) {
        players = new Player[count];
    }

    // A sound the device cannot play is left silent; the setting stays the player's.
    public void load(int index, String path) {
        try {
            players[index] = Manager.createPlayer(this.getClass().getResourceAsStream(path), "audio/x-wav");
        }
        catch (Exception e) {
            players[index] = null;
        }
    }

    public void restore(boolean wasOn) {
        this.setOn(wasOn);
    }

    public void setOn(boolean value) {
        if (!value) {
            this.stop();
        }
        on = value;
    }

    public void play(int index) {
        if (!on || players[index] == null) {
            return;
        }
        this.stop();
        try {
            players[index].start();
            playing = players[index];
        }
        catch (Exception e) {}
    }

    // Plays a beep of the given MIDI note, or the sound at index where tones can't be played.
    public void playNote(int index, int note) {
        if (!on) {
            return;
        }
        try {
            Manager.playTone(note, 150, 80);
        }
        catch (Exception e) {
            this.play(index);
        }
    }

    public void stop() {
        if (playing == null) {
            return;
        }
        try {
            playing.stop();
            playing.setMediaTime(0L);
        }
        catch (Exception e) {}
        playing = null;
    }

    public void pauseSounds() {
        this.stop();
    }
}
