/*
 * Plays two splash frames, 2000 ms and then 2500 ms, then spends six ticks calling
 * Yahtzee2.initResources with steps 0 to 5 while a loading icon shows over the last frame, and
 * finally opens a Callback screen. Frames are built from resource group 2 when focus is gained and
 * released when it is lost. Key events are blocked during loading through setSessionReady.
 */
import javax.microedition.lcdui.Graphics;

public class IntroScreen extends GameCanvas
{
    private Object[][] frames;
    private int[] frameDurations;
    private int frameIndex;
    private long startTime;
    /**
     * Counts initResources steps done, 0 to 6.
     */
    private int sparkleCount = 0;

    public void onFocusChanged(boolean gained)
    {
        if (gained)
        {
            openResource();
            loadGroup((short)2, null);
            selectGroup((short)2);
            this.frames = new Object[2][0];
            this.frames[0] = createFrame((short)1);
            this.frames[1] = createFrame((short)0);
            this.frameDurations = new int[2];
            this.frameDurations[0] = 2000;
            this.frameDurations[1] = 2500;
            this.startTime = GameCanvas.midlet.getTime();
            this.frameIndex = 0;
            unloadResource((short)2);
        }
        else
        {
            this.frames = null;
            this.frameDurations = null;
            this.frameIndex = 0;
        }
    }

    /**
     * Any key press shortens the current frame by moving its start back one full duration, so
     * it ends on the next tick.
     */
    public void onKeyPressed(int key)
    {
        if (this.frameIndex <= this.frames.length - 1)
        {
            this.startTime -= this.frameDurations[this.frameIndex];
        }
    }

    public void onKeyReleased(int key)
    {
    }

    public void onFrameTick(long deltaTime)
    {
        GameMidlet.setBacklightOn();

        // When the current frame's time is up the index advances; reaching the last frame also
        // frees the first, which is no longer drawn.
        if (this.frameIndex < this.frames.length && GameCanvas.midlet.getTime() - this.startTime >= this.frameDurations[this.frameIndex])
        {
            ++this.frameIndex;

            if (this.frameIndex < this.frames.length)
            {
                this.startTime = GameCanvas.midlet.getTime();
                resetClip();
            }

            if (this.frameIndex == this.frames.length - 1)
            {
                this.frames[0] = null;
                return;
            }
        }

        // After the last frame's 2500 ms, frameIndex equals frames.length and stays there, so this
        // runs on every later tick: the first starts loading, each runs one initResources step,
        // and the tick after the sixth opens the next screen.
        if ((this.frameIndex == this.frames.length - 1 || this.frameIndex == this.frames.length) && 
            GameCanvas.midlet.getTime() - this.startTime >= this.frameDurations[this.frameDurations.length - 1])
        {
            if (!Yahtzee2.loading && this.frameIndex == this.frames.length && this.sparkleCount < 6)
            {
                GameMidlet.setSessionReady(false);
                Yahtzee2.loading = true;
                this.resetArea(Yahtzee2.loadingIconPosition[0], Yahtzee2.loadingIconPosition[1], 24, 24);
            }
            else if (this.sparkleCount >= 6)
            {
                if (Yahtzee2.loading)
                {
                    Yahtzee2.loading = false;
                }

                GameMidlet.setSessionReady(true);
                ((Yahtzee2)this.midlet).setScreen(new Callback((GameState)null));
            }

            if (this.sparkleCount < 6)
            {
                Yahtzee2.initResources(this.sparkleCount);
                ++this.sparkleCount;
            }
        }
    }

    public void paintContent(Graphics g)
    {
        // Index 2 maps to the last frame, so it stays visible during loading.
        int drawIndex = this.frameIndex < 2 ? this.frameIndex : this.frameIndex - 1;
        this.drawFrameAt(g, this.frames[drawIndex], 0, 0, 0);

        if (Yahtzee2.loading)
        {
            // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, centring the icon on 64, 80.
            g.drawImage(Yahtzee2.loadingImage, 64, 80, 3);
        }
    }

    public void paintOverlay(Graphics g)
    {
    }
}
