import javax.microedition.lcdui.Graphics;

public class Scroller {
    GameScene map;
    public byte state; /* Is alive */
    private SpriteLoader renderer;
    public int kind;
    private short glyph;
    private int glyphData, lineLength, totalSteps;
    private short step, tick;
    private int posX, posY;

    public Scroller(SpriteLoader renderer, GameScene map) {
        this.map = map;
        this.state = 0;
        this.renderer = renderer;
    }

    // In most stages the offset moves the sprite; in stages 33/34 and for kinds 106/107 it sets the position directly.
    public void setOffset(int offsetX, int offsetY) {
        // Kinds 106/107 and stages 33/34 take the offset as an absolute position, so calling this
        // twice does not accumulate; elsewhere repeated calls keep shifting the sprite.
        if (map.stage != 33 && map.stage != 34 && this.kind != 106 && this.kind != 107) {
            this.posX += offsetX;
            this.posY += offsetY;
        } else {
            this.posX = offsetX;
            this.posY = offsetY;
        }
    }

    public void start(short type, int actid, int x, int y) {
        state = 1;
        this.kind = actid;
        this.glyph = type;
        this.glyphData = renderer.typeIndex(type);
        this.lineLength = renderer.actionIndex(this.glyphData, actid);
        this.totalSteps = renderer.getFrameCount(this.glyphData, this.lineLength);
        this.tick = 0;
        this.step = 0;
        posX = x;
        posY = y;
    }

    public void stop() {
        state = 0;
    }

    public void dispose() {
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
    }

    public void update() {
        if (state == 1) {
            tick++;
            // The shown step is looked up from the tick count, so it can stay on one frame for
            // several ticks.
            step = renderer.findSegment(glyphData, lineLength, tick);
            // Kind 92 plays only while GameScene.holding is set and stops as soon as it is
            // released.
            if (kind == 92) {
                if (!GameScene.holding) {
                    state = 0;
                } else if (step >= totalSteps - 1) {
                    // On stage 35 each loop restarts at 120,189, dropping any offset applied since
                    // start; on other stages except 30 it holds on its last frame.
                    if (map.stage == 35) {
                        start(glyph, kind, 120, 189);
                    } else if (map.stage == 30) {
                        start(glyph, kind, posX, posY);
                    }
                }
            } else if (kind < 2 || kind > 11) {
                if (kind == 1 || kind == 106 || kind == 107) {
                    if (step >= totalSteps - 1) {
                        start(glyph, kind, posX, posY);
                    }
                } else if (kind != 99) {
                    if (step >= totalSteps - 1) {
                        state = 0;
                    }
                } else if (step >= totalSteps - 1) {
                    start(glyph, kind, posX, posY);
                }
            } else if (step >= totalSteps - 1) {
                start(glyph, kind, posX, posY);
            }
        }
    }

    public void paint(Graphics graphics, int mapX, int mapY) {
        if (state == 1) {
            // Positions are in map coordinates, so the map origin is subtracted to draw on screen.
            renderer.paintSprite(graphics, posX - mapX, posY - mapY, glyphData, lineLength, step);
        }
    }
}
