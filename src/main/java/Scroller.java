import javax.microedition.lcdui.Graphics;

public class Scroller {
    GameScene scene;
    public byte state; /* Is alive */
    private SpriteLoader renderer;
    public int actionId;
    private short type;
    private int typeIndex, actionIndex, frameCount;
    private short frame, tick;
    private int posX, posY;

    public Scroller(SpriteLoader renderer, GameScene scene) {
        this.scene = scene;
        this.state = 0;
        this.renderer = renderer;
    }

    // In most stages the offset moves the sprite; in stages 33/34 and for actions 106/107 it sets the position directly.
    public void setOffset(int offsetX, int offsetY) {
        // Actions 106/107 and stages 33/34 take the offset as an absolute position, so calling this
        // twice does not accumulate; elsewhere repeated calls keep shifting the sprite.
        if (scene.stage != 33 && scene.stage != 34 && this.actionId != 106 && this.actionId != 107) {
            this.posX += offsetX;
            this.posY += offsetY;
        } else {
            this.posX = offsetX;
            this.posY = offsetY;
        }
    }

    public void start(short type, int actionId, int x, int y) {
        state = 1;
        this.actionId = actionId;
        this.type = type;
        this.typeIndex = renderer.typeIndex(type);
        this.actionIndex = renderer.actionIndex(this.typeIndex, actionId);
        this.frameCount = renderer.getFrameCount(this.typeIndex, this.actionIndex);
        this.tick = 0;
        this.frame = 0;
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
            // The shown frame is looked up from the tick count, so it can stay on one frame for
            // several ticks.
            frame = renderer.findSegment(typeIndex, actionIndex, tick);
            // Action 92 plays only while GameScene.holding is set and stops as soon as it is
            // released.
            if (actionId == 92) {
                if (!GameScene.holding) {
                    state = 0;
                } else if (frame >= frameCount - 1) {
                    // On stage 35 each loop restarts at 120,189, dropping any offset applied since
                    // start; on other stages except 30 it holds on its last frame.
                    if (scene.stage == 35) {
                        start(type, actionId, 120, 189);
                    } else if (scene.stage == 30) {
                        start(type, actionId, posX, posY);
                    }
                }
            } else if (actionId < 2 || actionId > 11) {
                if (actionId == 1 || actionId == 106 || actionId == 107) {
                    if (frame >= frameCount - 1) {
                        start(type, actionId, posX, posY);
                    }
                } else if (actionId != 99) {
                    if (frame >= frameCount - 1) {
                        state = 0;
                    }
                } else if (frame >= frameCount - 1) {
                    start(type, actionId, posX, posY);
                }
            } else if (frame >= frameCount - 1) {
                start(type, actionId, posX, posY);
            }
        }
    }

    public void paint(Graphics graphics, int mapX, int mapY) {
        if (state == 1) {
            // Positions are in map coordinates, so the map origin is subtracted to draw on screen.
            renderer.paintSprite(graphics, posX - mapX, posY - mapY, typeIndex, actionIndex, frame);
        }
    }
}
