/*
 * Models every world object, the hero included: the constructor turns a level record of shorts
 * into kind-specific state, integrate() folds fixed-point speed and one-tick acceleration into
 * posX/posY and then runs the kind's routine, and update() draws the sprite and advances its
 * animation. Collision uses three world-space boxes rebuilt by updateBounds and compared by
 * overlaps, plus tile probes that leave their results in static fields read later by facingWall
 * and alignTo. Actors reach the hero through handleInteraction event numbers and each other
 * through holder, carried, linked and linkId. Hero health, combo, slow motion and the lock target
 * are shared statics that resetWorld clears.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 场景对象类（Actor）
 * 封装游戏世界中每个动态对象（玩家、怪物、道具、触发区等）的状态与行为。
 * 内部包含：动画播放、碰撞检测、物理运动、AI状态机、输入处理等。
 */
public final class Actor {

    // ==================== 状态标志位 ====================
    public int flags;                       // 综合标志位（见常量定义）
    /**
     * -1 means no follow-up is queued. queueComboInput writes it while an attack plays, and the
     * hero update consumes it once isAnimDone reports that the current swing has finished, then
     * sets it back to -1.
     */
    public int pendingAnim = -1;            // 待切换动画ID
    public int animId = -1;                 // 当前动画ID
    public int frameIndex;                  // 当前动画帧索引
    /**
     * Counts ticks spent on the current frame, from 0 up to the frame's duration minus 1. When it
     * is 0 or more, draw and updateBounds treat the actor as a timed sequence; a negative value
     * makes them fall back to animId or frameIndex alone, and advanceFrame then does nothing.
     */
    public int stepIndex;                   // 动画播放步（帧内计时）
    /**
     * Reset only by setAnim and not on a frame change, so it counts ticks across all frames since
     * the current animation began.
     */
    public int frameTicks;                  // 动画帧计时器

    // ==================== 动画与碰撞 ====================
    public int[] bounds;                    // 当前包围盒 {x1,y1,x2,y2}
    /**
     * Filled from sprite box index 1. The hero's copy serves as its strike box in takeHeroAttack,
     * and an enemy's copy is the box attackPlayer tests against the hero; for kind 37 it instead
     * holds a fixed trigger box from the level record.
     */
    public int[] prevBounds;                // 第二包围盒（攻击判定等）
    /**
     * Filled from sprite box index -1 and tested against the screen rectangle by isOnScreen. For
     * kind 13 it is replaced by a square whose size comes from attackRange.
     */
    public int[] hitBounds;                 // 可见判定包围盒
    /**
     * Set by setAnim whenever the animation changes; integrate and handleInteraction rebuild the
     * boxes while it is set. updateBounds clears it only for kinds that reach its recompute
     * branch.
     */
    public boolean boundsDirty;             // 包围盒需要重新计算的标志
    public Sprite sprite;                   // 关联的精灵对象

    /**
     * Single child actor. spawnChild replaces it without releasing the old one, clearChild
     * releases it, and the hero moves it along with itself during hurt animations.
     */
    public Actor carried;                               // 附属的子Actor（特效等）

    /**
     * setHolder marks the holder with flag 0x100; some trigger code assigns this field directly,
     * which leaves that mark untouched.
     */
    public Actor holder;                                // 关联的承载对象

    /**
     * Built in the constructor for kind 34 as a kind 24 actor from the same record, and released
     * together with this actor by release().
     */
    public Actor linked;                                // 关联Actor（构造时一并创建）

    /**
     * Velocity in 1/256 pixel per tick, added to fixedX/fixedY by integrate; 1536 is 6 px per tick
     * and 0xfffffa00 is -1536.
     */
    public int speedX;
    public int speedY;
    /**
     * integrate adds it to speed once and then zeroes it, so it acts as a one-tick impulse.
     */
    public int accelX;                                  // X轴加速度
    public int accelY;                                // Y轴加速度
    /**
     * Whole-pixel position. Code may write it directly: integrate first moves fixedX to the new
     * whole pixel while keeping its fraction, then recomputes posX from fixedX.
     */
    public int posX;                                    // 坐标X
    public int posY;                                    // 坐标Y
    public int fixedX;                                  // 坐标X（定点数，<<8）
    public int fixedY;                                  // 坐标Y（定点数，<<8）
    /**
     * Passed to GameCanvas.saveActorState by saveProgress for every listed actor whose value is
     * not -98.
     */
    public int saveSlot;                             // 存档槽位（-98 表示不保存）
    public int waitLimit;                               // 等待时间上限
    /**
     * Recomputed by isOnScreen as horizontal offset / 88 plus vertical offset / 102 from the
     * camera centre; children made by spawn start at 0.
     */
    public int distance = 10;                           // 与摄像机中心的距离（屏幕格数）
    public int depth;                                   // 绘制顺序
    /**
     * isOnScreen compares distance with it; kinds 3 and 4 raise it to 2, so they keep updating one
     * band further from the camera.
     */
    public int range = 1;                               // 有效范围（屏幕格数）
    public boolean facingLeft;                          // 朝向左
    public boolean facingUp;                            // 垂直方向朝上
    /**
     * Set once the walk animation has run; until then, reaching a patrol edge does not stop or
     * turn the enemy.
     */
    private boolean patrolStarted = false;                    // 巡逻时是否已开始行走

    // ==================== 类别与状态 ====================
    public int uid;                                     // 唯一ID
    /**
     * Selects the constructor branch, the integrate dispatch, the palette choice in update and
     * many special cases in the collision code.
     */
    public int kind;                                    // 类别ID（0=主角）
    public int state;                                   // 当前状态
    /**
     * Bit field. On the hero, 0x10, 0x20 and 0x80 are tested by triggers and the camera zone; on
     * enemies, handleInteraction events 31 and 32 add 8 or 4, and classifyThreat checks for the
     * exact value 3.
     */
    public int threatFlags;                             // 威胁检测标志
    /**
     * Last classifyThreat result, 0 to 7. A non-zero value makes the next classification require
     * line of sight to the hero.
     */
    public int threat;                                  // 综合威胁值
    /**
     * uid of another actor, resolved lazily with GameCanvas.findActor; -1 means none. Several
     * routines set it to -1 once resolved, so the lookup runs only once.
     */
    private int linkId;                                 // 关联Actor的ID
    /**
     * Enemy hit points, reduced by weaponDamage[weaponIndex] in takeHeroAttack; bosses of kind 33
     * and 47 start from bossEnergy by difficulty.
     */
    public int energy;                                  // 血量/能量
    public int timer;                                   // 通用计时器
    public int subType;                                 // 子类型
    public int param1;                                  // 参数1（用途因类别而异）
    public int param2;                                  // 参数2
    public int param3;                                  // 参数3
    private int param4;                                 // 参数4（部分类别使用）

    // ==================== 静态全局状态 ====================
    public static boolean invincible = false;               // 为 true 时不扣减 heroHealth[1]
    /**
     * While set, integrate divides speed and acceleration by slowFactor, and update advances
     * animations only on ticks where GameCanvas._subState is a multiple of slowFactor. startSlowMo
     * sets it and stopSlowMo clears it.
     */
    public static boolean slowMo;                       // 慢动作标志
    public static boolean dpadLatched;                  // 武器切换输入标志
    /**
     * Divisor for slow motion; 1 leaves motion unchanged. updateEventZone forces it to at least 1
     * after starting slow motion, which keeps the divisions in integrate and update defined.
     */
    public static int slowFactor;                       // 慢动作系数（1=正常）
    public static boolean blocked = false;              // 阻塞标志

    /**
     * Allocated anew by each kind 0 constructor, with [1] set from GameCanvas._health. resetWorld
     * sets it to null, so a hero must be constructed before any code reads it.
     */
    public static int[] heroHealth;                            // [1] 为主角当前值（受击扣减，为0时死亡）
    public static Actor target;                         // 目标引用
    /**
     * Overwritten by every spawn call, so callers configure and register the new actor before
     * spawning again; spawnChild moves it into carried and nulls it.
     */
    public static Actor spawned;                         // 刚生成的Actor引用（供其他方法调用）
    /**
     * Set by takeHeroAttack on the first non-lethal hit to a kind 38 or 45 enemy while it is null.
     * updateHero clears it as soon as the hero leaves the attack animations, and an enemy clears
     * it when it removes itself.
     */
    public static Actor lockedActor;                     // 当前锁定的攻击目标
    public static final int[] damageTable = {5, 8, 10};      // 按难度的受击扣减量

    // 主角连击动画表（前半为动画ID，后半为对应按键）
    public static final int[] comboChain = {165, 166, 167, 168, 65568, 65568, 65568};
    /**
     * cycleWeapon keeps it in 0..2 by wrapping. It indexes weaponDamage and picks the opening
     * attack animation: 0 gives 165, 1 gives 172 and 2 gives 169.
     */
    public static int weaponIndex = 0;                   // 武器选择索引（用于循环切换）

    // 静态碰撞状态标志
    private static int centerX;
    private static int centerY;
    /**
     * Tiles probed by computeGroundY in the actor's column: tileA at three quarters of the body
     * height, tileB one row below it, tileC one row above the foot row, and tileD just below the
     * feet.
     */
    private static int tileA;
    private static int tileB;
    private static int tileC;
    private static int tileD;
    /**
     * Highest tile type met on each side by the scan in resolveWalls; hitLeft and hitRight become
     * true when a side reaches 18 or more.
     */
    private static int leftTile;    // 左侧碰撞tile类型
    private static int rightTile;   // 右侧碰撞tile类型
    /**
     * Result of the last computeGroundY call by any actor; initAfterSpawn, patrol checks and some
     * event code read it right after such a call.
     */
    public static boolean grounded;   // 是否站立在地面
    private static boolean hitLeft;
    private static boolean hitRight;
    /**
     * Set true at the start of resolveWalls and cleared by computeGroundY on slopes, half tiles
     * and stacked solid columns; while it stays true, resolveWalls may push the actor out of a
     * wall.
     */
    private static boolean wallFlag;
    /**
     * Whether resolveWalls snaps Y. It starts true when the actor has vertical speed, and
     * computeGroundY changes it depending on the tiles.
     */
    private static boolean onGround;
    public static Graphics graphics;   // MIDP图形上下文

    // ==================== AI与战斗相关 ====================
    public static boolean censored = false;      // 审查版（只切换调色板）
    /**
     * resetWorld sets it to 0. addComboHit raises it, and drawCombo shows at most 99.
     */
    public static int combo = 10;            // 连击数
    /**
     * Set to 2 per counted hit. drawCombo uses the highlighted digit frames while it is above 0
     * and counts it down once per draw.
     */
    public static int comboTimer;          // 连击高亮计时
    /**
     * Ticks left before hurtHero accepts another hit; the hero update routines decrease it by one
     * per tick.
     */
    public static int cooldownGlobal;    // 全局受击冷却
    /**
     * While it is above 0, update counts it down instead of advancing the animation; resetCooldown
     * sets it to 0 when an animation wraps.
     */
    private int cooldown = 0;                      // 当前帧冷却倒计时
    /**
     * Shared by all actors. It is set when the hero enters animation 51 and by the launch and
     * climb triggers; handleInteraction event 21 measures fall damage from it.
     */
    private static int fallStartY;       // 记录某帧的 posY，用于计算下落距离
    /**
     * True only while the hero may start an attack. tryAction sets it, updateHero clears it at the
     * start of each update, and the final-level routine sets it in idle animations.
     */
    private static boolean attacking;    // 是否可响应攻击输入
    public static boolean pendingMenu = false;       // 待进入菜单标志
    public static boolean playerHit;                 // 主角受击（HUD头像播放受伤动画）
    public static boolean screenFlash;               // 白屏闪烁
    public static boolean cheatMode;
    public static boolean cheatCamera;
    public static Actor heldActor;                   // 当前被抓住的Actor
    public static int heldTimer;
    public static int heldState;
    public static int struggleValue;                 // 挣扎条（满值40）
    public static int bossPhase;
    public static int chargeLevel;                   // 蓄力值（<0 不显示）
    public static int chargeMax;

    // 主角特殊动作使用的全局量
    public static int swingX;
    public static int swingY;
    /**
     * Fixed-point anchor (8 fractional bits) of the extra frame that update draws for hero
     * animation 108.
     */
    public static int shakeX;
    public static int shakeY;

    public static Actor savedActor = null;
    // ==================== Actor管理 ====================
    public static Actor[] actorSlots = new Actor[32];   // Actor对象池（最大32个）

    /**
     * First-run flag for updateTrigger animation 16; trigger animation 23 also sets it on
     * overlapping kind 11 actors.
     */
    private boolean wasLinked = false;
    // ==================== 玩家属性常量 ====================
    public static int maxHealth = 90;            // 用于计算动画108的帧
    public static int spareA, spareB;            // 预留备用
    /**
     * Set to 20 by handleInteraction events 39 and 41 and cleared by resetWorld.
     */
    public static int flashTimer;             // 计时器（事件触发时设为20）

    // 难度对应参数表（按 GameCanvas._difficulty 索引）
    public static final int[] enemyEnergy = {300, 400, 500};
    public static final int[] bossEnergy = {1000, 1500, 2000};
    public static final int[] jumpSpeeds = {150, 200, 250};
    public static final int[] kind23Energy = {100, 140, 200};
    public static final int[] bossMaxHp = {300, 400, 500};

    // 当前武器等级
    public static int weaponLevel = 0;

    /**
     * Added to heroHealth[1] when the health pickup reaches the hero, then capped at
     * GameCanvas._health.
     */
    public static final int[] healthRefill = {40, 30, 20};      // heroHealth[1] 补充量（按难度）
    /**
     * Countdown for trigger animation 16: each tick on which it is above 0 adds 2048 to that
     * trigger's speedY.
     */
    public static int hitCount = 0;                            // 计数器
    public static final int[] burstDelays = {15, 10, 5};
    public static final int[] burstSpeeds = {15, 10, 5};
    /**
     * Saved at offset 24 by saveProgress.
     */
    public static int inputLocked;                       // 非0时主角攻击无效
    /**
     * Once a trigger in animation 17 sets it, every animation-16 trigger removes itself on its
     * next update.
     */
    public static boolean triggered = false;                   // 触发事件标志

    /**
     * Half-width of kind 13's hitBounds in units of 12 px, set from the level record; the default
     * 10 gives a box 240 px wide and 120 px deep below the actor.
     */
    private int attackRange = 10;                               // 类别13的判定范围

    // ==================== 常量标志位定义 ====================
    private static final int FLAG_BELOW_PLAYER = 0x100;
    private static final int FLAG_HIDDEN = 0x80;
    private static final int FLAG_ANIM_PAUSED = 0x40;
    private static final int FLAG_FACING_LEFT = 0x1;
    private static final int FLAG_SNAP_LEFT = 0x800;
    private static final int FLAG_SNAP_RIGHT = 0x1000;
    private static final int FLAG_CENTER_X = 4;
    private static final int FLAG_PIXEL_X = 8;
    private static final int FLAG_SNAP_Y_TOP = 0x40;
    private static final int FLAG_SNAP_Y_BOTTOM = 0x80;
    private static final int FLAG_CENTER_Y = 0x20;
    private static final int FLAG_PIXEL_Y = 0x400;
    private static final int FLAG_TILE_Y = 0x10;

    /**
     * Bit set of collected items: collectFlags ORs bits in, and saveProgress stores it at offset
     * 22.
     */
    public static int collected;                        // 已收集道具标志
    public static boolean ended = false;
    public static int unlocked;

    // ============ Actor生命周期管理 ============

    /**
     * 释放资源，回收Actor对象
     */
    public final void release() {
        // Nulling the boxes makes the next updateBounds recompute allocate new ones. carried is
        // only dropped, whereas linked is released first, which cascades through any chain of
        // linked actors.
        bounds = null;      // 当前包围盒
        prevBounds = null;
        hitBounds = null;
        carried = null;
        if (linked != null )
        {
            linked.release();
        }
        linked = null;
    }

    /**
     * 设置当前Actor的承载对象
     * @param newHolder 新的承载对象，若为null则清除关系
     */
    private void setHolder(Actor newHolder)
    {
        if (holder != null )
        {
            // Only one actor at a time carries the 0x100 mark from this holder, because the old
            // one is cleared before the new one is set.
            holder.flags = holder.flags & ~FLAG_BELOW_PLAYER;// 清除原对象的 0x100 标志
            holder = null;
        }
        // A null argument leaves the actor with no holder; passing the current holder clears and
        // then sets the mark again, so the result is unchanged.
        if (newHolder != null )
        {
            holder = newHolder;
            newHolder.flags = newHolder.flags | FLAG_BELOW_PLAYER;// 标记新对象 0x100
        }
        return;
    }

    /**
     * 解除承载关系
     */
    public final void detach()
    {
        setHolder(null);
    }

    /**
     * 放到指定坐标（过场命令100）
     */
    public final void moveTo(short x, short y)
    {
        // fixedX/fixedY are not touched here; integrate moves them to the new whole-pixel position
        // on its next call.
        posX = x;
        posY = y;
    }

    public static void selectWeapon(int w)
    {
        // Stores the index as given; only cycleWeapon wraps it into 0..2.
        weaponIndex = w;
    }

    /**
     * 设置当前动画ID
     * - 验证动画ID有效性（非负且在精灵帧数组范围内）
     * - 切换动画时重置帧索引、步进索引、帧计时等状态
     * - 主角特殊处理：
     *   * 从动画17切换时结束慢动作
     *   * 进入动画51时记录Y坐标
     *   * 从动画70切换到51时按包围盒高度下移
     *   * 处于动画5时仅允许切换到6或146
     * - 游戏状态为8时，特定类别进入特定动画会播放音效 0
     * @param a 目标动画ID
     */
    public final void setAnim(int a)
    {
        // A negative id is always rejected, but an id past the sprite's sequence table is rejected
        // only when a sprite exists. Rejection prints a message and leaves the animation
        // unchanged.
        if (a < 0 || sprite != null && a >= sprite.sequenceLengths.length)
        {
            System.out.println((new StringBuffer()).append("ERROR: Anim out of range ! at UID:").append(uid).append(",AType:").append(kind).toString());
            return;
        }
        if (kind == 0)
        {
            if (animId == 17 && slowMo)
                stopSlowMo();
            // fallStartY is taken before the shift below, so fall damage computed from it includes
            // that shift.
            if (a == 51)            //记录进入动画51时的Y坐标
                fallStartY = posY;
            // Moves the hero down by its box height; for example, a box from y 10 to 40 adds 30.
            if (a == 51 && animId == 70)
                posY += bounds[3] - bounds[1];
            // While the hero is in animation 5, any request other than 6 or 146 is dropped
            // silently.
            if (animId == 5 && a != 6 && a != 146)
                return;
        }
        // Sound 0 plays only in game state 8. For kinds 26, 30 and 31 it plays only when the
        // animation is newly entered, while the other listed kinds play it on every matching call.
        if (GameCanvas._state == 8)
            if (kind == 11 && (a == 0 || a == 43) || kind == 17 && a == 61 || kind == 23 && a == 80 || kind == 32 && a == 44 ||
                    kind == 26 && a == 2 && animId != 2 ||
                    kind == 30 && a == 7 && animId != 7 ||
                    kind == 31 && a == 18 && animId != 18)
                GameCanvas.playSound(0);
        // Re-requesting the current animation keeps its frame and timing, so update routines can
        // call setAnim every tick.
        if (a != animId)    //仅当动画ID变化时，重置所有播放状态
        {
            animId = a;
            stepIndex = frameIndex = 0;
            frameTicks = 0;
            // Bit 0x40 stops advanceFrame, so starting a new animation resumes playback.
            flags &= ~FLAG_ANIM_PAUSED;//清除动画暂停标志 0x40
            boundsDirty = true;
        }
    }

    /**
     * 检查当前动画是否播放完成
     * @return 若已播放完最后一帧则返回 true
     */
    public final boolean isAnimDone()
    {
        // Needs a sprite. Returns true on the last frame when that frame's duration is 0 (a held
        // frame) or on its final tick: with duration 3, stepIndex 2 is the last tick before
        // advanceFrame would wrap to frame 0.
        if (frameIndex != sprite.getSequenceLength(animId) - 1)
            return false;
        int i;
        if ((i = sprite.getSequenceValue(animId, frameIndex)) != 0 && stepIndex != i - 1)// 最后一帧尚未播放完
            return false;
        return true;
    }

    /**
     * 绘制Actor到指定偏移位置
     * 1. stepIndex >= 0 时使用 sprite.drawFrameAligned（常规动画播放）
     * 2. 否则 animId >= 0 时使用 sprite.drawFrame
     * 3. 否则 frameIndex >= 0 时使用 sprite.drawAllParts（直接绘制单帧）
     */
    public final void draw(int offsetX, int offsetY)
    {
        // Only the first matching mode draws. offsetX/offsetY are the camera origin passed by
        // update; the drawFrame mode ignores them.
        if (sprite == null) return;
        DebugTrace.drawCount++;
        if (stepIndex >= 0)
        {
            sprite.drawFrameAligned(graphics, animId, frameIndex, posX, posY, flags, offsetX, offsetY);
            return;
        }
        if (animId >= 0)
        {
            sprite.drawFrame(graphics, animId, posX, posY, flags);
            return;
        }
        if (frameIndex >= 0)
        {
            sprite.drawAllParts(graphics, frameIndex, posX, posY, flags, offsetX, offsetY);
            return;
        }
    }

    /**
     * 推进动画帧
     * - 仅当动画未暂停（0x40）、精灵存在且 stepIndex >= 0 时执行
     * - 当前帧持续时间为0时跳过
     * - 累加步进计数，达到当前帧持续时间后切换至下一帧
     * - 帧索引达到动画总帧数时回到0并重置冷却
     */
    public final void advanceFrame()
    {
        if ((flags & FLAG_ANIM_PAUSED) != 0 || sprite == null || stepIndex < 0)
            return;
        int i;
        // A duration of 0 holds the frame indefinitely: neither counter moves and the animation
        // never wraps.
        if ((i = sprite.getSequenceValue(animId, frameIndex)) == 0)
            return;
        stepIndex++;
        frameTicks++;    //帧停留的总时间
        // Example with duration 3: stepIndex goes 1, 2, then reaches 3 and the frame changes, so
        // each frame lasts its duration in ticks.
        if (i > stepIndex)    //当前帧还没放够
            return;
        stepIndex = 0;
        // Every animation loops. One-shot behaviour depends on callers checking isAnimDone on the
        // last tick and switching animation before this wrap.
        if (++frameIndex >= sprite.getSequenceLength(animId))
        {
            frameIndex = 0;
            resetCooldown();
        }
        return;
    }

    /* === 包围盒更新与碰撞检测 === */

    /**
     * 更新并返回当前Actor的包围盒（bounds），同时同步 prevBounds 和 hitBounds
     * 1. kind 为 37、5，或 kind 为 10 且（关卡类型不为3或动画为21）时直接返回现有 bounds
     * 2. kind 为 14 且关卡类型不为3时直接返回现有 bounds
     * 3. 否则根据 stepIndex/animId/frameIndex 由精灵填充三个包围盒，
     *    kind 为 13 时 hitBounds 由 attackRange 决定
     * 4. 将三个包围盒的坐标加上当前位置 (posX, posY)
     *
     * @return 更新后的包围盒数组
     */
    public final int[] updateBounds()
    {
        // These kinds keep the boxes built in the constructor from level data, fixed in world
        // coordinates. Kind 10 recomputes only in world type 3 while not in animation 21, and kind
        // 14 only in world type 3. The early return leaves boundsDirty as it was.
        if (kind == 37 || kind == 10 && (PagedResourceReader.worldTypes[GameCanvas._currentWorld] != 3 || animId == 21) || kind == 5) return bounds;
        if (kind == 14 && PagedResourceReader.worldTypes[GameCanvas._currentWorld] != 3) return bounds;
        else
        {
            boundsDirty = false;
            // The first recompute allocates all three arrays together; release() nulls them, so a
            // later call allocates again.
            if (bounds == null)
            {
                bounds = new int[4];
                prevBounds = new int[4];
                hitBounds = new int[4];
            }
            //重新定义碰撞盒大小
            if (sprite != null)
            {
                if (stepIndex >= 0)
                {
                    // The sprite fills each box relative to the actor's origin; the fourth
                    // argument 0, 1 or -1 selects the box written to bounds, prevBounds and
                    // hitBounds.
                    sprite.getFrameBounds(bounds, animId, frameIndex, 0, flags, 0, 0);
                } else if (animId >= 0)
                {
                    sprite.fillFrameBounds(bounds, animId);
                } else if (frameIndex >= 0)
                {
                    sprite.getPartsBounds(bounds, frameIndex, 0, flags, 0, 0);
                }
                if (stepIndex >= 0)
                {
                    sprite.getFrameBounds(prevBounds, animId, frameIndex, 1, flags, 0, 0);
                } else
                {
                    sprite.getPartsBounds(prevBounds, animId, 1, flags, 0, 0);
                }
                if (kind == 13)
                {
                    // Example: attackRange 10 gives -120..120 horizontally and 0..120 downwards
                    // before the position is added.
                    hitBounds[0] = -attackRange * 12;
                    hitBounds[1] = 0;
                    hitBounds[2] = attackRange * 12;
                    hitBounds[3] = attackRange * 12;
                }
                else if (stepIndex >= 0)
                {
                    sprite.getFrameBounds(hitBounds, animId, frameIndex, -1, flags, 0, 0);
                } else
                {
                    sprite.getPartsBounds(hitBounds, animId, -1, flags, 0, 0);
                }
            }
            // Adding the position turns all three boxes into world coordinates, which overlaps
            // compares directly.
            bounds[0] += posX;
            bounds[1] += posY;
            bounds[2] += posX;
            bounds[3] += posY;
            prevBounds[0] += posX;
            prevBounds[1] += posY;
            prevBounds[2] += posX;
            prevBounds[3] += posY;
            hitBounds[0] += posX;
            hitBounds[1] += posY;
            hitBounds[2] += posX;
            hitBounds[3] += posY;
            return bounds;
        }
    }

    /**
     * 判断两个包围盒是否重叠
     * - 若两盒完全不相交，返回 false
     * - 若其中一盒为零大小点（left==right && top==bottom），返回 false
     * - 否则返回 true
     *
     * @param box1 第一个包围盒 [left, top, right, bottom]
     * @param box2 第二个包围盒
     * @return 如果两盒重叠则返回 true，否则返回 false
     */
    private static boolean overlaps(int[] box1, int[] box2)
    {
        try
        {
            // Edges are inclusive: boxes that only touch, such as box1[0] equal to box2[2], still
            // count as overlapping.
            if (box1[0] > box2[2])//第一个矩形在第二个矩形的右侧
                return false;
            if (box1[2] < box2[0])//第一个矩形在第二个矩形的左侧
                return false;
            if (box1[1] > box2[3])//第一个矩形在第二个矩形的下方
                return false;
            if (box1[3] < box2[1])//第一个矩形在第二个矩形的上方
                return false;
            // A zero-size point box never overlaps, but a zero-width box with some height, or the
            // reverse, can.
            if (box1[0] == box1[2] && box1[1] == box1[3])
                return false;
            if (box2[0] == box2[2] && box2[1] == box2[3])
                return false;
            return true;
        } catch (Exception exception)
        {
            // A null or too-short array ends up here, and the result is false.
            exception.printStackTrace();
        }
        return false;
    }

    /**
     * 判断当前Actor是否在可交互的屏幕区域内
     * - 计算与摄像机中心的距离（distance = dx/88 + dy/102）
     * - 若距离在 range 范围内，则进一步检查包围盒是否与摄像机区域重叠
     *
     * @return 若 Actor 处于交互区域内则返回 true
     */
    public final boolean isOnScreen()
    {
        // The camera centre is the camera origin plus (88, 102). Example: 200 px right of it and
        // 50 px below gives 200/88 + 50/102 = 2, so an actor with range 1 is rejected without
        // touching its boxes, while range 2 goes on to the box test.
        int i = posX - (GameCanvas._hCameraX + 88);//camera center x
        int j = posY - (GameCanvas._hCameraY + 102);
        if (i < 0) i = -i;
        if (j < 0) j = -j;
        if ((distance = i / 88 + j / 102) <= range)
        {
            // Refreshing the boxes here is a side effect that update relies on for actors without
            // flag 0x10.
            updateBounds();
            if (kind == 14)
            {
                if (bounds == null) return true;
                if (PagedResourceReader.worldTypes[GameCanvas._currentWorld] == 3)
                {
                    return overlaps(GameCanvas._screenRect, bounds);
                } else
                {
                    // Outside world type 3, kind 14 counts as on screen only while its box touches
                    // the hero's box.
                    return overlaps(GameCanvas._player.bounds, bounds);
                }
            } else
            {
                return overlaps(GameCanvas._screenRect, hitBounds);
            }
        } else
        {
            return false;
        }
    }

    public Actor()
    {
    }

    /**
     * 将Actor按包围盒对齐，并设置对应的动画。
     * - flags 第0位为0时先应用动画并更新包围盒，为1时在对齐后才应用动画
     * - X轴：对齐到包围盒左/右边、对齐中心到 centerX、或对齐到16像素网格
     * - Y轴：对齐到包围盒上/下边、tile边界、中心到 centerY 等
     * - FLAG_TILE_Y 时再将 Y 对齐到16像素网格中央
     */
    private void alignTo(int animIndex, int flags)
    {
        // The flags parameter hides the field of the same name. With bit 0 clear, the new
        // animation's boxes drive the alignment; with bit 0 set, the current boxes are used and
        // the animation changes afterwards.
        if ((flags & 1) == 0)
        {
            setAnim(animIndex);
            updateBounds();
        }
        // One X mode applies, checked in the order left edge, right edge, centre, 16-px grid.
        if ((flags & FLAG_SNAP_LEFT) != 0)      // 左
        {
            posX = bounds[0];
        } else if ((flags & FLAG_SNAP_RIGHT) != 0)      //右
        {
            posX = bounds[2];
        }
        //对齐到X轴中心
        else if ((flags & FLAG_CENTER_X) != 0)
        {
            int j = bounds[0] + bounds[2] >> 1;
            // Shifts the actor so its box centre lands on centerX, the centre left by the latest
            // resolveWalls call.
            posX += centerX - j;
        }
        //对齐到像素网格
        else if ((flags & FLAG_PIXEL_X) != 0)
        {
            // Example: posX 37 gives 37 % 16 = 5 and 5 - 8 = -3, so posX becomes 40, the middle of
            // the 32..47 column.
            posX -= posX % 16 - 8;//与16像素对齐
        }
        if ((flags & FLAG_SNAP_Y_TOP) != 0)      //上
        {
            posY = bounds[1];
        }
        else if ((flags & FLAG_SNAP_Y_BOTTOM) != 0)     //下
        {
            posY = bounds[3];
        }
        else if ((flags & 0x2000) != 0)
        {
            // Puts posY one pixel above the tile row containing the box bottom: a bottom of 70
            // gives 64 - 1 = 63.
            posY = bounds[3] / 16 * 16 - 1;
        }
        else if ((flags & 0x4000) != 0)
        {
            // Rounds the bottom to the nearest row boundary first: 70 gives (78/16)*16 - 1 = 63,
            // and 75 gives 80 - 1 = 79.
            posY = (bounds[3] + 8) / 16 * 16 - 1;
        }
        else if ((flags & 0x100) != 0)
        {
            // A top edge of 70 gives 64 - 1 = 63, one pixel above the row holding the top.
            posY = bounds[1] / 16 * 16 - 1;
        }
        else if ((flags & 0x200) != 0)
        {
            // A top edge of 70 gives (4 + 1) * 16 - 1 = 79, the last pixel of that row.
            posY = (bounds[1] / 16 + 1) * 16 - 1;
        }
        //对齐到Y轴中心
        else if ((flags & FLAG_CENTER_Y) != 0)
        {
            int k = bounds[1] + bounds[3] >> 1;
            posY += centerY - k;
        }
        else if ((flags & FLAG_PIXEL_Y) != 0)
        {
            posY += posY - bounds[1];
        }
        // Applied after any Y mode above, it moves posY to the middle of its 16-px row: 37 becomes
        // 40.
        if ((flags & FLAG_TILE_Y) != 0)//对齐到tile高度中央
        {
            posY -= posY % 16 - 8;
        }
        if ((flags & 1) != 0)
        {
            setAnim(animIndex);
        }
    }

    /**
     * 全局冷却结束且未暂停时：
     * - 设置3帧冷却
     * - 若 heroHealth[1] > 0，按难度扣减 damageTable 并播放音效 3
     *
     * @return 若已处理则 true，否则 false（冷却中或暂停）
     */
    private static boolean hurtHero()
    {
        // One accepted hit per cooldown window: cooldownGlobal is set to 3 here and counts down by
        // one per tick in the hero update. The hit is accepted even when heroHealth[1] is already 0, but
        // nothing is then deducted.
        if (cooldownGlobal == 0 && !invincible)
        {
            cooldownGlobal = 3;
            if (heroHealth[1] > 0)
            {
                // The amount taken off depends on the difficulty, which must be 0 to 2 to index
                // damageTable.
                heroHealth[1] -= damageTable[GameCanvas._difficulty];
                // The hurt flag and sound go with an actual deduction. Health may fall below 0
                // here, and the hero update turns any value of 0 or less into death animation 58.
                playerHit = true;
                GameCanvas.playSound(3);
            }
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * 若尚无待执行动画，则按 comboChain 检测连击输入
     */
    private void checkComboInput()
    {
        // Once a follow-up is queued, further presses are ignored until the hero update consumes
        // it.
        if (pendingAnim != -1)
            return;
        if (queueComboInput(comboChain)) return;
    }


    /**
     * 解析动画ID与输入key配对的触发表，检测本帧按键事件。
     * 表格布局：数组前半段为动画ID，后半段为对应的触发key。
     * 若 animId == table[j] 且 key table[j+half] 在本帧被按下，
     * 则设置 pendingAnim = table[j+1] 并返回 true。
     * lockedActor 为空时不检测。
     *
     * @param table 动画-按键配对表
     * @return 若触发了待执行动画则为 true，否则为 false
     */
    private boolean queueComboInput(int[] table)
    {
        // Without a locked target, presses never chain, so a combo continues only after a strike
        // has locked a kind 38 or 45 enemy.
        if (lockedActor == null) return false;
        // The table is read as pairs in two halves: half = (length + 1) / 2. For the 7-entry
        // comboChain, half is 4, so j runs 0 to 2, comparing animId with 165 to 167 and the key at
        // table[j + 4]; a hit queues the next animation, table[j + 1]. The value 168 is only ever
        // reached as a follow-up and is never matched itself.
        int i = (table.length + 1) / 2;
        for (int j = 0; j < i - 1; j++)
        {
            if (animId == table[j] && GameCanvas.hasKeyPressed(table[j + i]))
            {
                pendingAnim = table[j + 1];
                return true;
            }
        }
        return false;
    }

    /**
     * 主角与本Actor重叠时，将主角水平推到本Actor的一侧并清零其X速度
     */
    private void snapPlayer()
    {

        // Kind 12 in animation 3 and kind 22 in animation 20 block with their second box; all
        // other cases use the main box.
        Object obj = null;
        if (kind == 12 && animId == 3 || kind == 22 && animId == 20)
            obj = prevBounds;
        else obj = bounds;

        // Only hero animations numbered 51 or lower are pushed.
        if (overlaps(GameCanvas._player.bounds, (int[]) obj) && GameCanvas._player.animId <= 51)
        {
            // The hero is placed half its width plus half the blocking box's width from this
            // actor. An actor at 100 with a box width of 20 and a hero width of 16 puts the hero
            // at 100 - 8 - 10 = 82 when it comes from the left.
            if (GameCanvas._player.posX <= posX && (GameCanvas._player.speedX > 0 || GameCanvas._player.animId == 11 && GameCanvas._player.speedX <= 0))
                GameCanvas._player.posX = posX - (GameCanvas._player.bounds[2] - GameCanvas._player.bounds[0]) / 2 - (((int[]) obj)[2] - ((int[]) obj)[0]) / 2;
            else if (GameCanvas._player.posX > posX && (GameCanvas._player.speedX < 0 || GameCanvas._player.animId == 11 && GameCanvas._player.speedX >= 0))
                GameCanvas._player.posX = posX + (GameCanvas._player.bounds[2] - GameCanvas._player.bounds[0]) / 2 + (((int[]) obj)[2] - ((int[]) obj)[0]) / 2;
            else
                return;
            GameCanvas._player.speedX = GameCanvas._player.accelX = 0;
        }
    }

    /**
     * 计算脚下地面的垂直偏移量：
     * - 读取脚底及身体下部所在 tile，根据平地、斜坡（14~17、24~27）或半坡（12/13）
     *   计算需要上移的像素数。
     * - 同时更新 grounded、onGround、wallFlag 等静态标志。
     *
     * @return 需要从 posY 中减去的偏移量
     */
    private int computeGroundY()
    {
        // Samples one tile column, posX / 16. j is three quarters down the body and k is one pixel
        // below the feet; for example, bounds 10..37 give j = 30 and k = 38.
        updateBounds();
        int i = 0;
        int j = bounds[1] + (bounds[3] - bounds[1]) * 3 / 4;
        int k = bounds[3] + 1;
        i = 0;
        grounded = false;
        onGround = speedY != 0;
        int l = posX / 16;
        tileD = GameCanvas.getTile(l, k / 16);
        tileA = GameCanvas.getTile(l, j / 16);
        tileB = GameCanvas.getTile(l, j / 16 + 1);
        tileC = GameCanvas.getTile(l, k / 16 - 1);
        // Type 4 and types below 10 skip the floor logic and fall to the end, which sets grounded
        // and returns 0.
        if (tileD != 4 && tileD >= 10)
        {
            // Depth of the probe point into its tile: k = 38 gives 6.
            i = k % 16;
            if (tileA < 12 || tileB < 12)
            {
                // When body row A or B holds a type below 12 and the row above the feet holds a
                // solid type, the depth grows by 16 and that upper tile becomes the one examined.
                if (tileC >= 10)
                {
                    i += 16;
                    tileD = tileC;
                    wallFlag = false;
                }
            } else
            {
                // When both body rows are 12 or higher, Y snapping is turned off for resolveWalls.
                onGround = false;
            }
            // Tile 18 leaves grounded false; every other solid type sets it.
            if (tileD != 18)
                grounded = true;
            if (tileD >= 14 && tileD <= 17 || tileD >= 24 && tileD <= 27)
            {
                // offset runs from 0 to 7 across the tile. With posX % 16 = 6 it is 3, and the
                // depth shrinks by 3 for 14/24, 11 for 15/25, 13 for 16/26 and 5 for 17/27.
                int offset = posX % 16 >> 1;
                if (tileD == 14 || tileD == 24)
                {
                    i -= offset;
                } else
                if (tileD == 15 || tileD == 25)
                {
                    i -= offset + 8;
                    if (kind == 11)
                        i--;
                } else
                if (tileD == 16 || tileD == 26)
                {
                    i -= 8 - offset + 8;
                } else
                if (tileD == 17 || tileD == 27)
                    i -= 8 - offset;
                // The extra 5 px applies to 24..27 always, but to 14..17 only while the hero, not
                // necessarily this actor, is in animation 33.
                if (tileD >= 24 && tileD <= 27 || tileD >= 14 && tileD <= 17 && GameCanvas._player.animId == 33)
                    i -= 5;
                wallFlag = false;
            } else
            if (tileD == 12)
            {
                // The depth shrinks with the position inside tile 12, adjusted by 2 px when moving
                // left or by -6 in animation 33.
                i -= posX % 16 - (speedX < 0 ? 2 : animId == 33 ? -6 : 0);
                wallFlag = false;
            } else
            if (tileD == 13)
            {
                // Mirror of tile 12: the depth shrinks with the distance to the tile's right edge,
                // adjusted by 4 px when moving right or by -5 in animation 33.
                i -= 16 - posX % 16 - (speedX > 0 ? 4 : animId == 33 ? -5 : 0);
                wallFlag = false;
            } else
            {
                // Other solid types return the plain depth and leave onGround as set earlier.
                grounded = true;
                return i;
            }
            // Slopes and half tiles always enable Y snapping.
            onGround = true;
            return i;
        }
        grounded = true;
        return i;
    }

    /**
     * 地形修正：对齐地面 & 推出墙体
     * 1. 调用 computeGroundY() 获取地面偏移值。
     * 2. 若 snapY 为真且站在地面上，按偏移修正 posY 并重新计算包围盒。
     * 3. 从身体下部到脚底逐行扫描左右两侧 tile，类型 >= 18 视为撞墙。
     * 4. 若 snapY 为真且 wallFlag 仍为真，单侧撞墙时把 X 推出墙体。
     * 5. 最后更新 centerX/centerY。
     */
    private void resolveWalls(boolean snapY)
    {
        // wallFlag starts true, so only plain floor keeps the sideways push enabled;
        // computeGroundY clears it on slopes and half tiles.
        wallFlag = true;
        int k = computeGroundY();
        int l = bounds[0] - 1;
        int i1 = bounds[2] + 1;
        int j1 = bounds[1] + (bounds[3] - bounds[1]) * 3 / 4;
        // The wall scan spans from three quarters of the body height to 8 px above the feet, or 16
        // px above for animations 14, 9, 38, 40 and 180.
        int k1 = bounds[3] - 8;
        if (animId == 14 || animId == 9 || animId == 38 || animId == 40 || animId == 180)
            k1 -= 8;
        hitLeft = false;
        hitRight = false;
        leftTile = 0;
        rightTile = 0;
        if (snapY)
        {
            if (onGround)
            {
                // On solid floor, the actor is lifted by the depth from computeGroundY. Otherwise
                // a solid body tile other than 23 pushes it down below that tile: j1 = 50 gives 50
                // % 16 = 2, so posY grows by 15.
                if (tileD >= 10)
                    posY -= k;
                else
                if (tileA >= 12 && tileA != 23)
                    posY += 16 - j1 % 16 + 1;
            }
            // Probe positions are recomputed from the moved box so that the scan below matches the
            // new Y.
            updateBounds();
            l = bounds[0] - 1;
            i1 = bounds[2] + 1;
            j1 = bounds[1] + (bounds[3] - bounds[1]) * 3 / 4;
            k1 = bounds[3] - 8;
        }
        // Scans tile rows on both sides one pixel outside the box, keeping the highest type per
        // side and stopping at the first row where either side reaches 18.
        for (int row = j1 / 16; row <= k1 / 16; row++)
        {
            int leftType;
            if ((leftType = GameCanvas.getTile(l / 16, row)) > leftTile)
            {
                leftTile = leftType;
                if (leftTile >= 18)
                    hitLeft = true;
            }
            int rightType;
            if ((rightType = GameCanvas.getTile(i1 / 16, row)) > rightTile)
            {
                rightTile = rightType;
                if (rightTile >= 18)
                    hitRight = true;
            }
            if (hitLeft || hitRight)
                break;
        }

        if (snapY && wallFlag)
            if (hitLeft == hitRight)
            {
                // Walls on both sides, or on neither, cause no push and clear both results.
                hitRight = hitLeft = false;
            } else
            if (speedX <= 0)
            {
                // The push follows the direction of travel. Left wall: bounds[0] = 35 gives l = 34
                // and (34 + 16) % 16 = 2, so posX grows by 13. Right wall: i1 = 50 moves posX left
                // by 2.
                if (hitLeft)
                {
                    posX += 16 - (l + 16) % 16 - 1;
                    computeGroundY();
                } else
                {
                    posX -= i1 % 16;
                    computeGroundY();
                }
            } else
            if (hitRight)
            {
                posX -= i1 % 16;
                computeGroundY();
            } else
            {
                posX += 16 - (l + 16) % 16 - 1;
                computeGroundY();
            }
        // The box is rebuilt after any push, and its centre is published for alignTo.
        updateBounds();
        centerX = bounds[0] + bounds[2] >> 1;
        centerY = bounds[1] + bounds[3] >> 1;
    }

    /**
     * 判断当前移动方向上是否撞墙：
     * - 向左移动时返回 hitLeft，向右移动时返回 hitRight。
     * - 无移动时按朝向判断。
     *
     * @return 若正朝当前移动方向撞墙返回 true
     */
    private boolean facingWall()
    {
        // Reads hitLeft and hitRight from the most recent resolveWalls call, so it must follow
        // this actor's own resolveWalls to describe this actor.
        if (speedX < 0)
            return hitLeft;
        if (speedX > 0)
            return hitRight;
        if (facingLeft)
            return hitLeft;
        else
            return hitRight;
    }

    /**
     * 计算当前Actor与主角的威胁等级
     * - 6 直接碰撞，7 主角位于上方，5 近距离，4 中距离（threatFlags == 3），
     *   1 前方60像素内，2 前方120像素内，0 无威胁
     * - 上次威胁值非0且视线被阻挡时返回 0
     */
    private int classifyThreat()
    {
        // Checks run in priority order and the first match wins. Example: hero 40 px to the right
        // and 5 px lower, enemy facing right. There is no overlap, the hero is not above, and it
        // is inside the ±12 band and in front; 40 is over 30, so unless threatFlags is 3 the
        // result is 1, for being within 60 px.
        int i = GameCanvas._player.posX - posX;   // 与主角的 X 距离差
        int j = GameCanvas._player.posY - posY;   // 与主角的 Y 距离差

        if (overlaps(GameCanvas._player.bounds, bounds))
            return 6;
        // Hero 30 to 60 px higher and up to 20 px ahead on the facing side.
        if (j <= -30 && j >= -60)
        {
            int k = facingLeft ? -20 : 0;
            int l = facingLeft ? 0 : 20;
            if (i >= k && i <= l)
                return 7;
        }
        // Hero animations 4, 146 and 5 are never detected. Line of sight is checked only when the
        // previous threat was non-zero, so first detection needs none.
        if (GameCanvas._player.animId != 4 && GameCanvas._player.animId != 146 && GameCanvas._player.animId != 5 && (threat == 0 || hasLineOfSight(GameCanvas._player)))
        {
            if (j >= -12 && j <= 12 && facingLeft == i <= 0)
            {
                if (i < 0)
                    i = -i;
                if (j < 0)
                    j = -j;
                // The vertical distance is already at most 12 here, so this test always passes.
                // The else belongs to the inner test, which gives 4 only beyond 30 px when
                // threatFlags is 3.
                if (j <= 15)
                    if (i <= 30)
                        return 5;
                    else
                    if (threatFlags == 3)
                        return 4;
                if (i <= 60)
                    return 1;
                if (i <= 120)
                    return 2;
            }
            return 0;
        } else
        {
            return 0;
        }
    }

    /**
     * 处理主角攻击判定对本Actor的伤害
     * - 主角处于攻击动作且其攻击盒与本Actor包围盒重叠时生效
     * - 按武器扣减 energy，根据剩余值与 kind 切换受击/死亡动画，生成碎片并计连击
     * @return 若受到攻击则返回 true，否则 false
     */
    private boolean takeHeroAttack()
    {
        if (!heroAttacking())
            return false;
        // A zero-width strike box means the hero's current frame has no strike, so nothing is hit.
        if (GameCanvas._player.prevBounds[0] == GameCanvas._player.prevBounds[2] || !overlaps(bounds, GameCanvas._player.prevBounds))
            return false;
        int heroAnim = GameCanvas._player.animId;
        // Damage is taken on every tick the attack box overlaps. Multiple hits per swing are
        // limited only by the inVerticalReach test and the animation guards in the callers.
        energy -= PagedResourceReader.weaponDamage[weaponIndex];
        // Kinds other than 38, 45 and 47 still lose energy and the method still reports a hit, but
        // they get no reaction here.
        if (energy > 0)
        {
            if (kind == 38 || kind == 45)
            {
                if (Actor.lockedActor == null)
                    Actor.lockedActor = this;
                spawnDebris();
                addComboHit();
                if (kind == 38)
                {
                    if (GameCanvas._player.animId == 167)
                        setAnim(7);
                    else
                        setAnim(4);
                } else
                {
                    setAnim(3);
                }
            } else
            if (kind == 47)
            {
                spawnDebris();
                // Kind 47 reacts by remaining energy: at 800 it plays 4; at 700 it plays 3, or 5
                // when already in animation 2.
                if (energy < 750 && animId != 2)
                {
                    setAnim(3);
                    return true;
                } else
                {
                    setAnim(energy >= 750 ? 4 : 5);
                    return true;
                }
            }
        } else
        if (kind == 38 || kind == 45)
        {
            if (kind == 38)
                setAnim(heroAnim != 168 && heroAnim != 175 && heroAnim != 171 ? 5 : 6);
            else
                setAnim(4);
            spawnDebris();
            addComboHit();
        } else
        if (kind == 47)
        {
            spawnDebris();
            setAnim(6);
            // Passes this boss's second box to GameCanvas.markRegion with 0.
            GameCanvas.markRegion(prevBounds, 0);
        }
        return true;
    }

    /**
     * 判断从当前Actor到目标Actor之间是否有视线（Bresenham算法）
     * - 使用两者中心点所在瓦片，沿直线遍历
     * - 若遇到类型 >= 12 的瓦片则返回 false
     *
     * @param other 目标Actor
     * @return 若视线未被阻挡则 true，否则 false
     */
    private boolean hasLineOfSight(Actor other)
    {
        // Walks the tile grid from this actor's box centre to the other's with Bresenham steps, so
        // both boxes must exist. The start tile is tested but the end tile is not, and any type of
        // 12 or higher blocks.
        int fromX = bounds[0] + bounds[2] >> 1;
        int fromY = bounds[1] + bounds[3] >> 1;
        int toX = other.bounds[0] + other.bounds[2] >> 1;
        int toY = other.bounds[1] + other.bounds[3] >> 1;
        int tileX = fromX / 16;
        int endTileX = toX / 16;
        int tileY = fromY / 16;
        int endTileY = toY / 16;
        int stepX = 1;
        int stepY = 1;
        int dx = endTileX - tileX;
        int dy = endTileY - tileY;
        if (dx < 0)
        {
            dx = -dx;
            stepX = -1;
        }
        if (dy < 0)
        {
            dy = -dy;
            stepY = -1;
        }
        if (dx > dy)
        {
            // Example dx = 4, dy = 2: err starts at 2 and gains 2 per column, exceeding 4 after
            // the second and fourth columns, so the row steps there.
            int err = dx >> 1;
            int x = tileX;
            for (int y = tileY; x != endTileX; x += stepX)
            {
                if (GameCanvas.getTile(x, y) >= 12)
                    return false;
                if ((err += dy) > dx)
                {
                    y += stepY;
                    err -= dx;
                }
            }

        } else
        {
            int y = tileY;
            int err = dy >> 1;
            for (int x = tileX; y != endTileY;)
            {
                if (GameCanvas.getTile(x, y) >= 12)
                    return false;
                y += stepY;
                if ((err += dx) > dy)
                {
                    x += stepX;
                    err -= dy;
                }
            }

        }
        return true;
    }

    /**
     * 重置全局世界状态（加载新关卡时调用）
     * - 清空全局变量、静态引用与 Actor 列表
     * - 重置武器索引、主角及相关Actor引用
     */
    public static void resetWorld()
    {
        // Level-start reset. heroHealth stays null until a kind 0 actor is constructed.
        slowMo = false;
        dpadLatched = false;
        slowFactor = 1;
        target = null;
        spawned = null;
        heroHealth = null;
        lockedActor = null;
        savedActor = null;
        swingY = swingX = 0;
        combo = 0;
        comboTimer = 0;
        cooldownGlobal = 0;
        GameCanvas._player = null;
        GameCanvas._partner = null;
        GameCanvas._checkpointActor = null;
        blocked = false;
        for (int i = 0; i < 32; i++)
            actorSlots[i] = null;

        flashTimer = 0;
        weaponLevel = weaponIndex = 0;
    }

    /**
     * 在当前位置上方生成两个左右飞散的碎片特效
     */
    private void spawnDebris()
    {
        // Two kind 8 effects with sprite 7 and animations 15 and 16, placed 20 px above this actor
        // and facing opposite ways. Their speed is zeroed so they stay put, and updateEffect
        // removes each when its animation ends.
        spawn(8, 7, 15, 310);
        spawned.facingLeft = facingLeft;
        spawned.fixedX = posX << 8;
        spawned.fixedY = posY - 20 << 8;
        spawned.posX = posX;
        spawned.posY = posY - 20;
        spawned.accelY = 0;
        spawned.accelX = 0;
        spawned.speedY = 0;
        spawned.speedX = 0;
        spawned.updateBounds();
        GameCanvas.addActor(spawned);
        spawn(8, 7, 16, 310);
        spawned.facingLeft = !facingLeft;
        spawned.fixedX = posX << 8;
        spawned.fixedY = posY - 20 << 8;
        spawned.posX = posX;
        spawned.posY = posY - 20;
        spawned.accelY = 0;
        spawned.accelX = 0;
        spawned.speedY = 0;
        spawned.speedX = 0;
        spawned.updateBounds();
        GameCanvas.addActor(spawned);
    }

    public Actor(short[] data)
    {
        // Record layout shared by all kinds: [0] kind, [1] uid, [2] and [3] position, [5] starting
        // animation, [6] flags with bit 0 as facing left; later indices mean different things per
        // kind.
        uid = data[1];
        posX = data[2];
        posY = data[3];
        fixedX = posX << 8;
        fixedY = posY << 8;
        kind = data[0];
        facingLeft = (data[6] & 1) != 0;
        flags = data[6];
        // -1 in the kind table means the actor has no sprite.
        if (PagedResourceReader.kindSpriteIds[kind] != -1)
            sprite = GameCanvas.getSprite(PagedResourceReader.kindSpriteIds[kind]);
        switch(kind)
        {
            case 0:
                state = 101;
                // Each hero construction replaces the shared health array, so the newest hero owns
                // it.
                heroHealth = new int[2];
                heroHealth[1] = GameCanvas._health;
                threatFlags = 2;
                energy = 3;
                break;

            case 10:
                state = 0;
                param1 = data[11];
                linkId = data[12];
                param4 = data[13];
                param3 = data[14];
                break;

            case 3:
                state = data[5] != 26 ? 1 : 102;
                if(data[5] != 17)
                    subType = data[8];
                if(data[5] == 53)
                    data[5] = 0;
                if(data[5] == 0 || data[5] == 53 || data[5] == 15 || data[5] == 33)
                    state = 2;
                // Kind 3 keeps updating one camera band further out.
                range = 2;
                param1 = data[9];
                linkId = data[10];
                waitLimit = data[11];
                if(data[5] == 41 || data[5] == 47 || data[5] == 49 || data[5] == 51 || data[5] == 45 || data[5] == 46)
                {
                    timer = 0;
                    state = 310;
                }
                break;

            case 13:
                state = 99;
                param3 = 0;
                // param3 keeps only 1 or 2 from the record; anything else becomes 0.
                if(data[4] == 1)
                    param3 = 1;
                else
                if(data[4] == 2)
                    param3 = 2;
                attackRange = data[7];
                // Flag 0x10 makes update process the actor even when it is off screen.
                if(data[10] == 1)
                {
                    flags |= 0x10;
                    flags |= 0x200;
                }
                break;

            case 37:
                param1 = data[13];
                param2 = data[14];
                linkId = data[15];
                flags |= 0x10;
                break;

            case 33:
            case 47:
                // Kinds 33 and 47 always take the checkpoint slot, while kind 34 below takes it
                // only when it is still empty, so record order decides.
                energy = bossEnergy[GameCanvas._difficulty];
                GameCanvas._checkpointActor = this;
                break;

            case 19:
                // Adds 0x80 (hidden) and 0x20 to the record's flags; a data[5] of 5 gives a speed
                // of 8 px per tick.
                if((data[6] & 0x20) != 0)
                    flags |= 0xa0;
                if(data[5] == 5)
                    speedX = 2048;
                state = 200;
                break;

            case 40:
                if(data[5] == 1 || data[5] == 6)
                    state = 302;
                else
                    state = 100;
                break;

            case 14:
                state = 302;
                subType = data[8];
                break;

            case 43:
                if(data[5] == 13 || data[5] == 14)
                    state = 302;
                else
                if(data[5] == 17)
                    state = -10;
                else
                if(data[5] == 15 && data[7] == 1)
                    flags |= 0x400;
                break;

            case 5:
                state = 300;
                subType = data[4];
                param1 = data[7];
                param2 = data[8];
                param3 = data[9];
                flags |= FLAG_HIDDEN;
                break;

            case 15:
            case 46:
                state = 301;
                break;

            case 34:
                state = 100;
                energy = 400;
                // The caller's record is changed in place to kind 24 before the linked actor is
                // built from it.
                data[0] = 24;
                linked = new Actor(data);
                linkId = data[7];
                param3 = data[8];
                if(GameCanvas._checkpointActor == null)
                    GameCanvas._checkpointActor = this;

                break;

            case 39:
                flags |= 0x10;
                if(data[5] == 1)
                    state = 301;
                else
                    state = 0;
                waitLimit = data[7];
                timer = 0;
                break;

            case 41:
            case 6:
                if(kind == 6)
                {
                    // Shifted into fixed point: updateProjectile animation 9 adds param1 to fixedX
                    // and subtracts param2 from fixedY each tick, so data[7] = 3 moves the actor 3
                    // px right per tick.
                    param1 = data[7] << 8;
                    param2 = data[8] << 8;
                    if(GameCanvas.isBossLevel())
                    {
                        state = 302;
                        break;
                    }
                }
                state = 100;
                break;

            case 7:
                GameCanvas._checkpointActor = this;
                param1 = data[9];
                state = 100;
                break;

            case 22:
                param1 = data[9];
                state = 1;
                if(data[5] == 28 || data[5] == 4 || data[5] == 18)
                {
                    if(data[5] == 28)
                        state = 2;
                    flags |= 0x10;
                }
                break;

            case 9:
                state = 99;
                linkId = data[7];
                break;

            case 17:
                param3 = data[4];
                state = 100;
                energy = enemyEnergy[GameCanvas._difficulty];
                break;

            case 2:
                state = 300;
                flags |= FLAG_HIDDEN;
                break;

            case 44:
                param1 = data[10];
                break;

            case 1:
                state = 101;
                param1 = data[9];
                param2 = data[10];
                subType = data[11];
                // Clamped to 0..2 because update uses it as the palette index.
                if(subType < 0)
                    subType = 0;
                if(subType > 2)
                    subType = 2;
                timer = 0;
                break;

            case 20:
                state = 300;
                break;

            case 21:
                state = 102;
                energy = 1500;
                subType = data[7];
                param1 = data[8];
                // param2 keeps the starting energy.
                param2 = energy;
                break;

            case 18:
                state = -1;
                break;

            // Unrecognised kinds only print a message; the cases after this label still match
            // normally.
            default:
                System.out.println((new StringBuffer()).append("Unknown Actor Type: ").append(kind).toString());
                break;

            case 16:
                state = 200;
                if(data[5] == 1)
                    flags |= 0x90;
                break;

            case 4:
                state = 0;
                if(data[5] == 5)
                    state = 320;
                subType = data[5];
                param1 = data[7];
                param2 = data[8];
                param4 = data[10];
                range = 2;
                break;

            case 45:
                state = 100;
                energy = enemyEnergy[GameCanvas._difficulty] + 200;
                // param1 stores the spawn X for kinds 45, 38 and 11, the patrol centre that
                // atPatrolEdge measures from.
                param1 = data[2];
                break;

            case 38:
                state = 100;
                energy = enemyEnergy[GameCanvas._difficulty];
                param1 = data[2];
                break;

            case 36:
                state = 300;
                linkId = data[7];
                flags |= FLAG_HIDDEN;
                break;

            case 12:
                state = 0;
                if(data[5] == 1)
                    flags |= 16;
                param1 = data[7];
                subType = data[8];
                break;

            case 23:
                state = 100;
                energy = kind23Energy[GameCanvas._difficulty];
                if(data[5] == 81)
                    state = -1;
                break;

            case 11:
                state = 100;
                param1 = data[2];
                param3 = 1;
                if(data[4] == 1)
                    param3 = 0;
                energy = enemyEnergy[GameCanvas._difficulty];
                linkId = data[9];
                param4 = data[10];
                param2 = data[11];
                if(data[5] == 33)
                    flags |= 0x10;
                break;

            case 42:
                state = 305;
                break;
        }
        // Kind 24 always starts at animation 0, and kind 37 gets none.
        if(kind == 24)
            setAnim(0);
        else
        if(kind != 37)
            if(kind == 27 && (flags & FLAG_ANIM_PAUSED) != 0)
            {
                // setAnim clears the pause bit when the animation changes, so it is set again to
                // keep kind 27 paused.
                setAnim(data[5]);
                flags |= FLAG_ANIM_PAUSED;
            } else
            {
                setAnim(data[5]);
            }
        // The hero, and kind 38 outside boss levels, are dropped onto the ground instead of
        // getting boxes here.
        if(kind != 0 && (kind != 38 || GameCanvas.isBossLevel()))
        {
            if(kind == 14 || kind == 37 || kind == 10)
            {
                bounds = new int[4];
                prevBounds = new int[4];
                hitBounds = new int[4];
                // Boxes are built from record offsets and sizes: at (100, 200) with data[7..10] =
                // -8, -16, 16, 32 the box runs from 92, 184 to 108, 216. updateBounds keeps this
                // box, except where it recomputes kinds 10 and 14 in world type 3.
                bounds[0] = data[7] + posX;
                bounds[1] = data[8] + posY;
                bounds[2] = bounds[0] + data[9];
                bounds[3] = bounds[1] + data[10];
                if(kind == 37)
                {
                    // Kind 37's second box starts at the actor's origin and spans data[11] by
                    // data[12]; camera zones with param1 1 and 3 use it.
                    prevBounds[0] = posX;
                    prevBounds[1] = posY;
                    prevBounds[2] = prevBounds[0] + data[11];
                    prevBounds[3] = prevBounds[1] + data[12];
                }
            } else if(kind == 5)
            {
                bounds = new int[4];
                prevBounds = new int[4];
                hitBounds = new int[4];
                // Kind 5 gets a box from its position with size data[12] by data[13]; its other
                // two boxes stay zero.
                bounds[0] = posX;
                bounds[1] = posY;
                bounds[2] = bounds[0] + data[12];
                bounds[3] = bounds[1] + data[13];
            } else
            {
                updateBounds();
            }
        } else
        {
            initAfterSpawn();
        }
    }

    /**
     * 非Boss关、非最终关时，向下逐格移动直到落在地面上
     */
    public final void initAfterSpawn()
    {
        // Runs only outside boss and final levels. Each pass sets speedY to 1 so that
        // computeGroundY enables Y snapping, runs resolveWalls, then drops the actor 16 px; the
        // loop stops only when grounded.
        if(GameCanvas.isBossLevel() || GameCanvas.isFinalLevel())
            return;
        do
        {
            speedY = 1;
            resolveWalls(true);
            speedY = 0;
            if(grounded)
                break;
            posY += 16;
        } while(true);
    }


    /**
     * 处理外部事件数据：
     * - kind 1：按数据更新 posY（上移时 state 设为200）
     * - kind 27：开始上下移动
     */
    public final void applyEvent(short[] data)
    {
        if(kind == 1)
        {
            // Kind 1 moves to data[3] and enters state 200 when that Y is larger than the current
            // one.
            if(posY < data[3])
                state = 200;
            posY = data[3];
            return;
        }
        if(kind == 27 && animId != 1 && animId != 2 && animId != 4 && (flags & FLAG_ANIM_PAUSED) == 0)
        {
            // Kind 27 travels towards subType at 7 px per tick. When it starts from rest with the
            // target above, the box is first stretched from subType down to posY.
            if(speedY == 0 && subType < posY)
            {
                bounds[1] = subType;
                bounds[3] = posY;
            }
            speedY = 1792;
            // Negative when the target is above.
            if(subType < posY)
                speedY = -speedY;
            return;
        } else
        {
            return;
        }
    }

    /**
     * 执行脚本命令：0 增加 state，1 切换显示标志，2 移除自身
     */
    public final void execCommand(int i, int j)
    {
        switch(i)
        {
        // Command 2 removes the actor and returns; 3 and unknown commands do nothing.
        case 2:
            GameCanvas.removeActor(this);
            // fall through

        case 3:
        default:
            return;

        case 0:
            // Command 0 adds j to state; a j of 0 changes nothing.
            if(j != 0)
                state += j;
            break;

        case 1:
            // Command 1: j 1 clears 0x20, j 0 sets it, and j 2 sets 0x10.
            if(j == 1)
            {
                flags &= 0xffffffdf;
                return;
            }
            if(j == 0)
            {
                flags |= 0x20;
                return;
            }
            if(j == 2)
                flags |= 0x10;
            break;
        }
    }

    // 动画冷却
    private void resetCooldown()
    {
        cooldown = 0;
    }

    /* === 更新与渲染 === */

    /**
     * 更新Actor状态（每帧调用）
     * 1. 若常驻标志(0x10)置位或在屏幕内，根据 kind 设置精灵模式并绘制
     * 2. 主角动画108时按 maxHealth 计算帧索引
     * 3. 若 slowMo 中间帧则跳过动画推进
     * 4. 推进动画并处理冷却
     * @return 始终返回 true
     */
    public final boolean update()
    {
        // Actors with flag 0x10 are handled even off screen; the others need isOnScreen, which
        // also refreshes their boxes.
        if ((flags & 0x10) != 0 || isOnScreen())
        {
            // Kind 13 is never drawn.
            if(kind != 13)
            {
                if(kind == 1)
                {
                    sprite.paletteIndex = subType;
                }
                if(kind == 44)
                {
                    // A param1 of 2 is replaced once by a random 0 or 1, so the chosen palette
                    // stays for later frames.
                    if(param1 == 2)
                        param1 = Math.abs(GameCanvas._random.nextInt()) & 1;
                    sprite.paletteIndex = param1;
                }
                // censored picks the alternate palette for these kinds.
                if(kind == 23)
                    sprite.paletteIndex = censored ? 5 : 2;
                if(kind == 8)
                    sprite.paletteIndex = 0;
                if(kind == 21)
                    sprite.paletteIndex = censored ? 1 : 0;
                if(kind == 33)
                    sprite.paletteIndex = censored ? 1 : 0;
                if(kind == 7)
                    sprite.paletteIndex = censored ? 3 : 2;
                if(kind == 19)
                    sprite.paletteIndex = censored ? 1 : 0;
                if(kind == 4)
                    sprite.paletteIndex = censored ? 1 : 0;
                if(kind == 49)
                    sprite.paletteIndex = censored ? 1 : 0;
                if((flags & FLAG_HIDDEN) == 0)
                {
                    if(kind == 49 && animId == 0)
                        GameCanvas.drawDialogBox(0, 41, 176, 80);
                    // Hero animation 118 is skipped by the normal draw.
                    if(kind != 0 || animId != 118)
                    {
                        draw(GameCanvas._hCameraX, GameCanvas._hCameraY);
                    }
                }
            }
            //主角动画108：在 (shakeX, shakeY) 处额外绘制一帧
            if(kind == 0 && animId == 108 && GameCanvas._state != 16)
            {
                // shakeX/shakeY are fixed point, hence the >> 8; (_subState % 4) >> 1 gives frames
                // 0, 0, 1, 1, switching every two ticks.
                sprite.drawFrameAligned(
                        graphics,
                        2,
                        (GameCanvas._subState % 4) >> 1,
                        (shakeX >> 8) - GameCanvas._hCameraX,
                        (shakeY >> 8) - GameCanvas._hCameraY,
                        0, 0, 0);
            }
            else if (kind == 0 && (swingX != 0 || swingY != 0)
                    && (animId == 114 || animId == 115 || animId == 116 ||
                    animId == 117 || animId == 118))
            {
                updateBounds();
            }
            else if (kind == 21 && (animId == 19 || animId == 20 || animId == 22))
            {
                updateBounds();
                GameCanvas._player.updateBounds();
            }
            else if (kind == 0 && holder != null && (animId == 122 || animId == 152))
            {
                updateBounds();
            }
            else if ((kind != 16 || animId != 7) && kind == 21 && (animId == 5 || animId == 6 || animId == 7 || animId == 9))
            {
                updateBounds();
            }
        }
        // In animation 108, the hero's frame comes only from maxHealth, and the animation is never
        // advanced.
        if(kind == 0 && animId == 108)
        {
            frameIndex = ((maxHealth - 30) + 10) / 20;
            return true;
        }
        // With slowFactor 3, animations advance on one tick in three.
        if(slowMo && GameCanvas._subState % slowFactor != 0)
            return true;
        // The else below belongs to the cooldown test; both branches run only when the repaint is
        // not done or the sprite is GameCanvas._sprite[18].
        if(!GameCanvas._bRepaintDone || (sprite == GameCanvas._sprite[18]))
        if(cooldown > 0)
        {
            if(--cooldown == 0)
            --cooldown;
        } else
        {
            advanceFrame();
        }
        return true;
    }

    private void spawnFx(int anim, boolean left, int x, int y)
    {
        // An existing child is reused; only when none exists is a kind 8 child with sprite 7
        // created, in a state one below this actor's.
        if(carried == null)
            spawnChild(8, 7, anim, state - 1);
        carried.facingLeft = left;
        carried.posX = x;
        carried.posY = y;
    }

    private void handleInteraction(int eventType, int arg1, int arg2, Actor other)
    {
        /*===== 事件路由：根据 eventType 分派到对应动画/受击/移动状态 =====*/
        if(eventType == 4 && isAirborneAnim(GameCanvas._player.animId))
        {
            // A hit that lands while the hero is in one of the airborne animations (jump or fall
            // states) becomes event 18, which drops the hero into animation 51 instead of the
            // knockback.
            eventType = 18;
            speedX = 0;
        }
        // eventType names what happened and other is the actor causing it; arg1 and arg2 mean
        // different things per event, often an animation and a position.
        switch(eventType)
        {
            case 4: // 受击
                // The hero ignores hits in animations 5, 6, 58 and 133.
                if(GameCanvas._player.animId == 5 || GameCanvas._player.animId == 6 || GameCanvas._player.animId == 58 || GameCanvas._player.animId == 133)
                    return;
                // Animations 45 to 47 lose 2 extra points per hit, outside the cooldown.
                if(GameCanvas._player.animId == 45 || GameCanvas._player.animId == 46 || GameCanvas._player.animId == 47)
                    heroHealth[1] -= 2;
                // Knockback happens at most once per global cooldown window, because hurtHero
                // succeeds only while cooldownGlobal is 0. The hurt animations 11, 176 and 177 are
                // excluded so a hit cannot restart itself.
                if(animId != 11 && animId != 177 && animId != 176 && hurtHero())
                {
                    GameCanvas._player.energy = 3;
                    int hurtAnim = 11;
                    // Hurt animation 176 follows 89 or 38, and 177 follows 96 or 97.
                    if(animId == 89 || animId == 38)
                        hurtAnim = 176;
                    if(animId == 96 || animId == 97)
                        hurtAnim = 177;
                    resetCombo();
                    setAnim(hurtAnim);
                    spawnDebris();
                    if(other.kind == 38)
                        facingLeft = other.posX < posX;
                    // Knockback of 6 px per tick away from the facing direction, except on the
                    // final level.
                    if(!GameCanvas.isFinalLevel())
                        speedX = facingLeft ? 1536 : 0xfffffa00;
                    // Uses the wall results of the hero's last resolveWalls, cancelling knockback
                    // into a wall.
                    if(facingWall())
                        speedX = 0;
                }
                // This is a second hurtHero call in the same event. It succeeds only if the first
                // one was skipped, for example during a hurt animation, because the first one set
                // the cooldown.
                if(hurtHero() && other.kind == 33)
                    heroHealth[1]++;
                break;

            case 6:
                // Event 6 sets animation arg1 at X arg2, takes other's Y unless arg1 is 111, and
                // stops all motion.
                setAnim(arg1);
                posX = arg2;
                if(arg1 != 111)
                    posY = other.posY;
                accelY = 0;
                speedY = 0;
                speedX = 0;
                break;

            case 8:
            case 24:
                // Events 8 and 24 park the actor at the top-left corner of other's box.
                setAnim(arg1);
                accelY = 0;
                speedY = 0;
                speedX = 0;
                posX = other.bounds[0];
                posY = other.bounds[1];
                break;

            case 9:
            case 25:
                // Runs only when already in animation arg1. Speed becomes the jump to other's
                // corner in fixed point (10 px gives 2560), the actor is placed there and gets one
                // tick of gravity 1536, then it switches to 51 centred on centerY.
                if(animId == arg1)
                {
                    speedX = other.bounds[0] - posX << 8;
                    speedY = other.bounds[1] - posY << 8;
                    posX = other.bounds[0];
                    posY = other.bounds[1];
                    accelY = 1536;
                    alignTo(51, FLAG_CENTER_Y);
                }
                break;

            case 10:
                if(kind == 1) { }
                break;

            case 11:
                // arg1 is horizontal and arg2 vertical speed in whole pixels; arg1 -3 faces left
                // with speedX -768. A non-zero arg1 plays 25, and zero plays 27.
                setAnim(arg1 != 0 ? 25 : 27);
                posY = other.bounds[1];
                speedY = arg2 << 8;
                if(arg1 != 0)
                    facingLeft = arg1 < 0;
                speedX = arg1 << 8;
                break;

            case 18:
                // Airborne hits end here: damage subject to the cooldown, and a fall.
                hurtHero();
                setAnim(51);
                break;

            case 19:
                // Event 19 stops vertical motion and enters state 99.
                speedY = 0;
                accelY = 0;
                state = 99;
                break;

            case 20:
            case 28:
                setAnim(51);
                if(hurtHero() && other.kind == 33)
                    heroHealth[1]++;
                GameCanvas._player.energy = 3;
                break;

            case 21:
                // Fall damage uses the distance since fallStartY was recorded on entering animation 51:
                // 8 px of fall costs 1, and the first 48 px are free. Example: a 100 px fall costs
                // 100/8 - 6 = 6. A fall shorter than 48 px makes the subtracted value negative,
                // which adds to heroHealth[1]; the result is clamped at 0 only from below.
                heroHealth[1] -= (posY - fallStartY) / 8 - 6;
                if(heroHealth[1] < 0)
                    heroHealth[1] = 0;
                break;

            case 26:
                // Event 26 throws the actor 16 px per tick in other's facing direction and 16 px
                // per tick upward.
                facingLeft = other.facingLeft;
                speedX = facingLeft ? 4096 : 0xfffff000;
                speedY = 0xfffff000;
                accelY = 1536;
                alignTo(51, FLAG_CENTER_Y);
                break;

            case 29:
                // Event 29 turns the actor against other's facing and slides it 6 px per tick.
                facingLeft = !other.facingLeft;
                setAnim(12);
                speedX = facingLeft ? 1536 : 0xfffffa00;
                break;

            case 30:
                setAnim(arg1);
                // Event 30 keeps the direction of travel at 7 px per tick.
                speedX = speedX > 0 ? 1792 : 0xfffff900;
                break;

            case 31:
                // Events 31 and 32 adjust threatFlags; below 2, event 32 clears them when other is
                // within 150 px horizontally.
                if(threatFlags > 1)
                    threatFlags |= 8;
                break;

            case 32:
                if(threatFlags > 1)
                {
                    threatFlags |= 4;
                } else
                {
                    int dx;
                    if((dx = posX - other.posX) > -150 && dx < 150)
                        threatFlags = 0;
                }
                break;

            case 34:
                // Event 34 from kind 33 moves the actor 1 px and shows effect 13 through its
                // child.
                if(other.kind == 33)
                {
                    posX += facingLeft ? 1 : -1;
                    spawnFx(13, facingLeft, posX, posY);
                }
                accelY = 0;
                speedY = 0;
                speedX = 0;
                setAnim(8);
                break;

            case 36:
                posX = arg2;
                setAnim(119);
                break;

            case 37:
                posX = arg1;
                posY = arg2;
                setAnim(151);
                break;

            case 38:
                // Knockback at 2 px per tick away from other. hurtHero still runs in animation 9,
                // so health is taken there without knockback; event 40 below does the same for
                // animation 14.
                if(animId != 1 && hurtHero() && animId != 9)
                {
                    energy = 3;
                    setAnim(1);
                    facingLeft = other.posX < posX;
                    speedX = facingLeft ? 512 : 0xfffffe00;
                }
                break;

            case 39:
                if(arg1 == 0)
                {
                    other.spawnWarning(8, posX, posY - 85);
                    other.carried.speedY = GameCanvas._checkpointValue;
                    setAnim(9);
                    flashTimer = 20;
                } else
                {
                    other.clearChild();
                    setAnim(10);
                }
                break;

            case 40:
                if(animId != 1 && hurtHero() && animId != 14)
                {
                    energy = 3;
                    setAnim(1);
                    facingLeft = other.posX < posX;
                    speedX = facingLeft ? 512 : 0xfffffe00;
                }
                break;

            case 41:
                // When other already has a child, that child keeps its position and only its
                // speedY is set.
                other.spawnWarning(8, posX, posY - 85);
                other.carried.speedY = GameCanvas._checkpointValue;
                posY = other.posY;
                setAnim(11);
                flashTimer = 20;
                break;

            default:
                break;
        }
        // Events that changed the animation rebuild the boxes at once, so later checks in this
        // tick see them.
        if(boundsDirty)
            updateBounds();
    }

    private void spawnChild(int childKind, int spriteId, int anim, int childState)
    {
        // The old child is dropped without release.
        if(carried != null)
            carried = null;
        spawn(childKind, spriteId, anim, childState);
        carried = spawned;
        spawned = null;
    }

    public final void spawn(int childKind, int spriteId, int anim, int childState)
    {
        // The new actor is in no actor list until a caller passes it to GameCanvas.addActor. It
        // starts at this actor's position and facing, with uid -1.
        spawned = new Actor();
        spawned.uid = -1;
        spawned.distance = 0;
        spawned.kind = childKind;
        spawned.sprite = GameCanvas.getSprite(spriteId);
        spawned.setAnim(anim);
        spawned.state = childState;
        spawned.posX = posX;
        spawned.posY = posY;
        spawned.facingLeft = facingLeft;
        spawned.updateBounds();
    }

    public final void clearChild()
    {
        if(carried != null)
        {
            carried.release();
            carried = null;
        }
    }

    private void updateDefault()
    {
        // Used by kind 39. Animations 2 and 4 wait waitLimit ticks, then play 3 or 5 and enter
        // state 301; 3 and 5 strike while playing and return to 2 or 4 with state 0; 1 strikes
        // every tick.
        switch (animId)
        {
            case 2:
            case 4:
                if (++timer >= waitLimit)
                {
                    setAnim(animId + 1);
                    state = 301;
                    timer = 0;
                }
                return;

            case 5:
            case 1:
            case 3:
                if (animId == 1)
                {
                    attackPlayer();
                    return;
                }
                if (isAnimDone())
                {
                    setAnim(animId - 1);
                    state = 0;
                } else
                {
                    attackPlayer();
                }
            default:
                return;
        }
    }

    private static void addComboHit()
    {
        combo++;
        comboTimer = 2;
    }

    private static void resetCombo()
    {
        combo = 0;
    }

    public static void drawCombo()
    {
        // Values above 99 are stored back as 99. For 47, the tens digit uses frame 4 and the units
        // frame 7, or 16 and 19 while comboTimer is above 0; a tens digit of 0 is not drawn.
        if (combo <= 0) return;
        if (combo >= 99) combo = 99;
        int i = combo / 10;
        int j = combo % 10;
        if (i != 0)
            GameCanvas.getSprite(PagedResourceReader.kindSpriteIds[42]).drawAllParts(
                    graphics,
                    i + (comboTimer > 0 ? 12 : 0),
                    100, 70, 0, 0, 0);
        GameCanvas.getSprite(PagedResourceReader.kindSpriteIds[42]).drawAllParts(
                graphics,
                j + (comboTimer > 0 ? 12 : 0),
                120, 70, 0, 0, 0);
        // Frame 10 is drawn after the digits.
        GameCanvas.getSprite(PagedResourceReader.kindSpriteIds[42]).drawAllParts(
                graphics,
                10, 155, 70, 0, 0, 0);
        if (comboTimer > 0) comboTimer--;
    }

    /**
     * Actor核心物理与AI逻辑
     * 1. 位置同步：按 slowMo 状态对位置/速度进行累积，保持 posX 与 (fixedX>>8) 一致
     * 2. 根据 kind 调用对应更新子函数
     */
    public final void integrate()
    {
        /*===== 物理运动 =====
         * 顺序：
         *   1. 把 posX/posY 的外部改动同步到定点坐标
         *   2. 累积速度到位置
         *   3. 累积加速度到速度
         */
        if (slowMo)
        {
            // Example: fixedX holds 100 px plus 0x80 and code set posX to 105; adding (105 - 100)
            // << 8 keeps the half-pixel fraction at the new position.
            fixedX += posX - (fixedX >> 8) << 8;
            fixedY += posY - (fixedY >> 8) << 8;
            // Integer division truncates: speed 1536 with slowFactor 3 moves 512 per tick.
            fixedX += speedX / slowFactor;
            fixedY += speedY / slowFactor;
            speedX += accelX / slowFactor;
            speedY += accelY / slowFactor;
        } else
        {
            fixedX += posX - (fixedX >> 8) << 8;
            fixedY += posY - (fixedY >> 8) << 8;
            fixedX += speedX;
            fixedY += speedY;
            speedX += accelX;
            speedY += accelY;
        }
        // Acceleration is an impulse for one tick only; callers must set accelX or accelY again
        // on every tick they want it applied.
        accelX = accelY = 0;
        posX = fixedX >> 8;
        posY = fixedY >> 8;

        //===== 根据 kind 调用不同状态的更新逻辑 =====
        switch (kind)
        {
            case 0:
                // The hero runs a routine only on boss and final levels; elsewhere integrate only
                // moves it.
                if (GameCanvas.isBossLevel())
                {
                    updateHero();
                    break;
                }
                if (!GameCanvas.isFinalLevel())
                    break;
                updateFinalLevelHero();
                break;

            case 2:
                saveProgress();
                break;

            case 5:
                updateEventZone();
                break;

            case 6:
                updateProjectile();
                break;

            case 8:
                updateEffect();
                break;

            case 10:
                updateTrigger();
                break;

            case 21:
                if(subType == 0)
                {

                }
                break;

            case 36:
                updateHealthPickup();
                break;

            case 37:
                updateCameraZone();
                break;

            case 38:
                updateChaser();
                break;

            case 39:
                updateDefault();
                break;

            case 43:
                updateGadget();
                break;

            case 45:
                updateMirrorEnemy();
                break;

            default:
                break;
        }
        if (boundsDirty)
            updateBounds();
        //校正朝向设置
        if (facingLeft)
            flags |= FLAG_FACING_LEFT;
        else
            flags &= ~FLAG_FACING_LEFT;
    }

    private static boolean heroAttacking()
    {
        // Strikes count only while inputLocked is 0 and the hero is in one of these animations.
        if (inputLocked != 0)
            return false;
        // 攻击动作
        switch (GameCanvas._player.animId)
        {
            case 47:
            case 77:
            case 78:
            case 79:
            case 91:
            case 101:
            case 162:
            case 163:
            case 164:
            case 165:
            case 166:
            case 167:
            case 168:
            case 169:
            case 170:
            case 171:
            case 172:
            case 173:
            case 174:
            case 175:
                return true;

            default:
                break;
        }
        return false;
    }

    /**
     * Lists the hero animations that turn hit event 4 into event 18 in handleInteraction.
     */
    private static boolean isAirborneAnim(int i) {
        switch (i)
        {
            case 51:
            case 17:
            case 18:
            case 21:
            case 23:
            case 20:
            case 25:
            case 26:
            case 27:
            case 30:
            case 43:
            case 44:
            case 123:
            case 124:
                return true;

            default:
                return false;
        }
    }

    private void updateFinalLevelHero()
    {
        // Forces a constant forward run of 10 px per tick on the final level.
        if(speedX != 2560)
            speedX = 2560;
        if(cooldownGlobal > 0)
            cooldownGlobal--;
        if(heroHealth[1] <= 0)
            setAnim(58);
        resolveWalls(true);
        switch(animId)
        {
        case 0:
        case 1:
        case 89:
            attacking = true;
            // Key mask 33024 starts animation 88 from idle, which leads to 89; mask 16388 in 89
            // starts 90, which returns to 1.
            if(animId != 89 && GameCanvas.hasKeyHeld(33024))
            {
                setAnim(88);
                break;
            }
            if(animId == 89 && GameCanvas.hasKeyHeld(16388))
                setAnim(90);
            break;

        case 11:
        case 176:
            speedY = 0;
            accelY = 0;
            if(carried != null)
            {
                carried.facingLeft = facingLeft;
                carried.posX = posX;
                carried.posY = posY;
            }
            if(isAnimDone())
            {
                carried = null;
                if(animId == 11)
                {
                    setAnim(1);
                    break;
                }
                setAnim(89);
            }
            break;

        case 58:
            // On the first tick of frame 1, health is forced to 0 and the child is dropped; the
            // state change follows when the animation ends.
            if(frameIndex == 1 && stepIndex == 0)
            {
                heroHealth[1] = 0;
                carried = null;
            }
            speedY = 0;
            accelY = 0;
            if(isAnimDone())
                GameCanvas.changeState(12);
            break;

        case 77:
        case 78:
        case 79:
        case 165:
        case 166:
        case 167:
        case 168:
        case 169:
        case 170:
        case 171:
        case 172:
        case 173:
        case 174:
        case 175:
            attacking = false;
            checkComboInput();
            // Starts a 5-tick screen shake on the third-from-last frame of 171.
            if(animId == 171 && frameIndex == sprite.getSequenceLength(animId) - 3)
                GameCanvas._shakeTime = 5;
            if(isAnimDone())
            {
                if(pendingAnim != -1)
                {
                    // Of the queued follow-ups, only 168, 171 and 175 are played here; others are
                    // dropped.
                    if(pendingAnim == 168 || pendingAnim == 175 || pendingAnim == 171)
                        setAnim(pendingAnim);
                    pendingAnim = -1;
                    break;
                }
                tryAction();
            }
            break;

        case 88:
        case 90:
            if(isAnimDone())
            {
                if(animId == 88)
                {
                    setAnim(89);
                    break;
                }
                setAnim(1);
            }
            break;

        default:
            break;
        }
        // A child in animation 9 is dropped unless the hero is in 11.
        if(animId != 11 && carried != null && carried.animId == 9)
            carried = null;

        if (attacking)
        {
            // Mask 65568 starts an attack unless the hero rides a kind 10 holder in animation 3;
            // the return skips weapon cycling.
            if(GameCanvas.hasKeyPressed(65568) &&
             (holder == null || holder.kind != 10 || holder.animId != 3))
            {
                int attackAnim;
                if(weaponIndex == 0)
                    attackAnim = 165;
                else
                if(weaponIndex == 1)
                    attackAnim = 172;
                else
                    attackAnim = 169;
                speedX = speedY = accelY = 0;
                setAnim(attackAnim);
                return;
            }
            cycleWeapon();
        }
    }

    private static void cycleWeapon()
    {
        // Mask 3072 cycles the weapon, stepping back when 2048 is part of the press; -1 wraps to 2
        // and 3 wraps to 0.
        if(GameCanvas.hasKeyPressed(3072))
        {
            dpadLatched = true;
            weaponIndex += GameCanvas.hasKeyPressed(2048) ? -1 : 1;
            weaponIndex = weaponIndex < 0 ? 2 : weaponIndex > 2 ? 0 : weaponIndex;
        }
    }

    private void updateHero()
    {
        if(cooldownGlobal > 0)
            cooldownGlobal--;
        if(heroHealth[1] <= 0)
        {
            resetCombo();
            setAnim(58);
        }
        // The lock ends as soon as the hero leaves the attack animations. Without a lock, the
        // combo resets on ticks where _subState % 15 is 13 or 14.
        if(lockedActor != null && !heroAttacking())
            lockedActor = null;
        else
        if(lockedActor == null && GameCanvas._subState % 15 > 12)
            resetCombo();
        // Y snapping applies only to animations up to 51 and to 180.
        resolveWalls(animId <= 51 || animId == 180);
        attacking = false;
        switch (animId)
        {
            case 0:
            case 1:
            case 9:
            case 14:
                tryAction();
                break;

            case 11:
                // Knockback halves each tick: 1536, 768, 384.
                speedX /= 2;
                speedY = 0;
                accelY = 0;
                if(carried != null)
                {
                    carried.facingLeft = facingLeft;
                    carried.posX = posX;
                    carried.posY = posY;
                }
                if(isAnimDone())
                {
                    carried = null;
                    tryAction();
                }
                break;

            case 58:
                if(frameIndex == 1 && stepIndex == 0)
                {
                    heroHealth[1] = 0;
                    carried = null;
                }
                // Death quarters the speed each tick.
                speedX >>= 2;
                speedY = 0;
                accelY = 0;
                if(isAnimDone())
                    GameCanvas.changeState(12);
                break;

            case 77:
            case 78:
            case 79:
            case 165:
            case 166:
            case 167:
            case 168:
            case 169:
            case 170:
            case 171:
            case 172:
            case 173:
            case 174:
            case 175:
                attacking = false;
                checkComboInput();
                if(isAnimDone())
                {
                    // Any queued follow-up plays when the swing ends.
                    if(pendingAnim != -1)
                    {
                        setAnim(pendingAnim);
                        pendingAnim = -1;
                        break;
                    }
                    tryAction();
                }
                break;

            default:
                break;
        }
        if(animId != 11 && carried != null && carried.animId == 9)
            carried = null;
        if(attacking && GameCanvas.hasKeyPressed(65568) && (holder == null || holder.kind != 10 || holder.animId != 3))
        {
            int attackAnim;
            if(weaponIndex == 0)
                attackAnim = 165;
            else
            if(weaponIndex == 1)
                attackAnim = 172;
            else
                attackAnim = 169;
            speedX = speedY = accelY = 0;
            setAnim(attackAnim);
        }
        else if(attacking)
            cycleWeapon();
    }

    /**
     * 尝试切换动作 / 方向
     * - 检查方向键选择移动或转向
     * - 设置 speedX/speedY 与对应动画
     *
     * @return 是否执行成功
     */
    private boolean tryAction()
    {
        // Sets attacking for the caller and resets param1. Left, right, up and down are checked in
        // that order; the first press of a new direction only turns the hero, and movement starts
        // on a later call while the key is still held. With no key, the hero stops in idle
        // animation 1. Always returns true.
        attacking = true;
        param1 = 0;
        if(GameCanvas.hasKeyHeld(4112))
        {
            if(facingLeft)
                return walkHorizontal();
            facingLeft = true;
        } else
        if(GameCanvas.hasKeyHeld(8256))
        {
            if(!facingLeft)
                return walkHorizontal();
            facingLeft = false;
        } else
        if(GameCanvas.hasKeyHeld(16388))
        {
            if(facingUp)
                return walkVertical();
            facingUp = true;
        } else
        if(GameCanvas.hasKeyHeld(33024))
        {
            if(!facingUp)
                return walkVertical();
            facingUp = false;
        }
        speedX = speedY = 0;
        setAnim(1);
        return true;
    }

    private boolean walkHorizontal()
    {
        speedY = 0;
        setAnim(14);
        // 0xfffffa00 is -1536, which is 6 px per tick. Both walking directions share the same speed.
        speedX = facingLeft ? 0xfffffa00 : 1536;
        return true;
    }

    private boolean walkVertical()
    {
        speedX = 0;
        setAnim(14);
        // 6 px per tick up when facingUp, down otherwise.
        speedY = facingUp ? 0xfffffa00 : 1536;
        return true;
    }

    /**
     * 更新镜头区域（kind 37）：维护镜头边界与当前区域
     */
    private void updateCameraZone()
    {
        // On every update, any camera limit equal to this zone's edge is released before the
        // screen test, so a limit set by a zone holds only while the zone overlaps the screen and
        // sets it again.
        if (param1 == 14)
        {
            if (bounds[0] == GameCanvas._cameraMinX)
                GameCanvas._cameraMinX = 0;
            if (bounds[2] == GameCanvas._cameraMaxX)
                GameCanvas._cameraMaxX = 0;
            if (bounds[3] == GameCanvas._cameraMaxY)
                GameCanvas._cameraMaxY = 0;
        }
        if (param1 == 10 && bounds[0] == GameCanvas._cameraMinX)
            GameCanvas._cameraMinX = 0;
        if (param1 == 11 && bounds[2] == GameCanvas._cameraMaxX)
            GameCanvas._cameraMaxX = 0;
        if (param1 == 12 && bounds[1] == GameCanvas._cameraMinY)
            GameCanvas._cameraMinY = 0;
        if (param1 == 13 && bounds[3] == GameCanvas._cameraMaxY)
            GameCanvas._cameraMaxY = 0;
        if (!overlaps(bounds, GameCanvas._screenRect))
            return;
        Actor player = GameCanvas._player;
        // Threat flag 0x20 hands camera tracking over to GameCanvas._partner.
        if ((GameCanvas._player.threatFlags & 0x20) != 0)
            player = GameCanvas._partner;
        // Zones with param1 1 act only while the tracked actor is inside their second box.
        if (param1 == 1 && !overlaps(player.bounds, prevBounds))
            return;
        switch (param1)
        {
            case 0:
            case 2:
                // Entering the box makes this zone the region, and leaving the current region's
                // box ends it. Once the actor named by the region's param2 is released or missing,
                // the region ends and this zone is removed.
                if (overlaps(player.bounds, bounds) && player.animId != 83)
                {
                    GameCanvas.setRegion(this);
                } else if (GameCanvas._region != null && !overlaps(player.bounds, GameCanvas._region.bounds))
                {
                    GameCanvas.endRegion();
                }
                if (overlaps(player.bounds, bounds) && GameCanvas._region != null && GameCanvas.findActor(GameCanvas._region.param2) != null && isZoneReleased(GameCanvas.findActor(GameCanvas._region.param2)))
                {
                    GameCanvas.endRegion();
                    GameCanvas.removeActor(this);
                    return;
                }
                return;
            case 1:
                if (GameCanvas._region == null && overlaps(player.bounds, prevBounds))
                    GameCanvas.setRegion(this);
                if (GameCanvas._region != null && isZoneReleased(GameCanvas.findActor(GameCanvas._region.param2)))
                {
                    GameCanvas.endRegion();
                    GameCanvas.removeActor(this);
                    return;
                }
                return;
            case 3:
                if (overlaps(player.bounds, bounds))
                {
                    // One-shot offset: a second box extending 40 px right of posX sets
                    // _cameraForceX to the camera target's X minus 40, and the zone then removes
                    // itself.
                    if (prevBounds[2] - posX != 0)
                        GameCanvas._cameraForceX = GameCanvas._cameraTarget.posX - (prevBounds[2] - posX);
                    if (prevBounds[3] - posY != 0)
                        GameCanvas._cameraForceY = GameCanvas._cameraTarget.posY - (prevBounds[3] - posY);
                    GameCanvas.removeActor(this);
                    return;
                }
                return;
            case 10:
                if (overlaps(bounds, GameCanvas._screenRect))
                {
                    GameCanvas._cameraMinX = bounds[0];
                    return;
                }
                return;
            case 11:
                // Kind 11 falls to the end to set _cameraMaxX; 14 sets both _cameraMinX and
                // _cameraMaxX.
                if (overlaps(bounds, GameCanvas._screenRect))
                    break;
                return;
            case 12:
                if (overlaps(bounds, GameCanvas._screenRect))
                {
                    GameCanvas._cameraMinY = bounds[1];
                    return;
                }
                return;
            case 13:
                if (overlaps(bounds, GameCanvas._screenRect))
                {
                    GameCanvas._cameraMaxY = bounds[3];
                    return;
                }
                return;
            case 14:
                if (overlaps(bounds, GameCanvas._screenRect))
                {
                    GameCanvas._cameraMinX = bounds[0];
                    break;
                }
                return;
            default:
                return;
        }
        GameCanvas._cameraMaxX = bounds[2];
    }

    /**
     * 判断区域关联的Actor是否已处于允许离开区域的状态（为空时视为是）
     */
    private static boolean isZoneReleased(Actor other)
    {
        // A missing actor counts as released.
        if (other == null)
            return true;
        if (other.kind == 7 && other.animId == 23 || other.kind == 11 && (other.animId == 43 || other.animId == 0)
                || other.kind == 21 && other.subType == 0 && other.animId == 17 || other.kind == 21 && other.subType == 1 && other.animId == 27)
            return true;
        return false;
    }

    /**
     * 判断前方一列、头顶上方1~3格内是否有墙
     */
    private boolean wallAhead()
    {
        // Tests the column beside the actor on its facing side, rows 1 to 3 above the row holding
        // posY.
        int column = posX / 16 + (facingLeft ? -1 : 1);
        for (int row = 1; row <= 3; row++)
        {
            if (GameCanvas.getTile(column, posY / 16 - row) >= 12)
                return true;
        }
        return false;
    }

    private void updateProjectile()
    {
        int nextAnim;
        switch (animId)
        {
            // Touching the hero turns 3 into 10 and 5 to 8 into 9; in 9 the actor moves by its own
            // fixed-point step in addition to integrate and removes itself off screen.
            case 3:
                if (overlaps(GameCanvas._player.bounds, bounds))
                {
                    nextAnim = 10;
                    break;
                }
                return;
            case 5:
            case 6:
            case 7:
            case 8:
                if (overlaps(GameCanvas._player.bounds, bounds))
                {
                    nextAnim = 9;
                    break;
                }
                return;
            case 9:
                fixedX += posX - (fixedX >> 8) << 8;
                fixedY += posY - (fixedY >> 8) << 8;
                fixedX += param1;
                fixedY -= param2;
                posX = fixedX >> 8;
                posY = fixedY >> 8;
                if (!isOnScreen())
                {
                    GameCanvas.removeActor(this);
                    return;
                }
                return;
            default:
                return;
        }
        setAnim(nextAnim);
    }

    private void updateEventZone()
    {
        int nextState;
        switch (animId)
        {
            case 3:
                // Slow-motion zone: entering it starts slow motion with factor param2 for param1 /
                // 83 ticks, so 1000 gives 12. When the count runs out, slow motion stops, flag
                // 0x20 is set and the zone removes itself.
                if (slowMo)
                {
                    if (--timer <= 0)
                    {
                        stopSlowMo();
                        flags |= 0x20;
                        GameCanvas.removeActor(this);
                        return;
                    }
                    return;
                }
                if (overlaps(GameCanvas._player.bounds, bounds))
                {
                    startSlowMo(param2);
                    if (slowFactor <= 0)
                        slowFactor = 1;
                    timer = param1 / 83;
                    return;
                }
                return;
            case 4:
                if (GameCanvas._player.animId != 58 && heroHealth[1] > 0 && overlaps(GameCanvas._player.bounds, bounds))
                {
                    // Dialog lines come in groups of four per world, and entries 2 and 3 are used
                    // here; the state becomes 21 or 15 depending on the dialog result.
                    nextState = GameCanvas.showDialog(3, 1, PagedResourceReader.worldDialogLines[GameCanvas._currentWorld * 4 + 2], PagedResourceReader.worldDialogLines[GameCanvas._currentWorld * 4 + 3]) ? 21 : 15;
                    break;
                }
                return;
            case 8:
                // Needs the hero grounded, a target set or hero animation 65; the hero then takes
                // the zone's facing, animation param3 starts and the zone is removed.
                if (overlaps(GameCanvas._player.bounds, bounds) && (grounded || target != null || GameCanvas._player.animId == 65))
                {
                    GameCanvas._player.facingLeft = facingLeft;
                    if (facingLeft)
                        GameCanvas._player.flags |= FLAG_FACING_LEFT;
                    else
                        GameCanvas._player.flags &= ~FLAG_FACING_LEFT;
                    GameCanvas.startAnimation(GameCanvas.findAnimation(param3));
                    GameCanvas.removeActor(this);
                    return;
                }
                return;
            case 10:
                // Animation 10 switches to state 12 as soon as it updates.
                nextState = 12;
                break;
            default:
                return;
        }
        GameCanvas.changeState(nextState);
    }

    private static void stopSlowMo()
    {
        slowMo = false;
        GameCanvas._fadeTarget = 0;
    }

    /**
     * 进入慢动作效果
     * - 设置 slowMo 标志与 slowFactor
     * - GameCanvas._fadeTarget 设为 35
     */
    private static void startSlowMo(int factor)
    {
        slowMo = true;
        slowFactor = factor;
        GameCanvas._fadeTarget = 35;
    }

    private void updateEffect()
    {
        if (isAnimDone())
            GameCanvas.removeActor(this);
    }

    /**
     * 攻击盒与主角重叠时对主角触发受击事件
     */
    private void attackPlayer()
    {
        // Uses this actor's second box as the strike box.
        if (overlaps(prevBounds, GameCanvas._player.bounds))
            GameCanvas._player.handleInteraction(4, 0, 0, this);
    }

    /**
     * 判断主角与当前 Actor 的垂直距离是否在 verticalReach[i] 范围内
     */
    private boolean inVerticalReach(int i)
    {
        // Compares in whole pixels: a fixed-point gap of 5000 becomes 19 px.
        int j = (fixedY - GameCanvas._player.fixedY);
        j = j < 0 ? -j : j;
        if ((j >>= 8) <= PagedResourceReader.verticalReach[i])
            return true;
        return false;
    }

    private void updateChaser()
    {
        // Speed is cleared each tick, so only the walk branch moves the enemy.
        speedX = 0;
        threat = classifyThreat();
        resolveWalls(true);
        // Strikes count only outside hurt and death animations 4 to 8 and within verticalReach[0].
        if (animId != 4 && animId != 5 && animId != 6 && animId != 7 && animId != 8 && inVerticalReach(0))
            takeHeroAttack();
        switch (animId)
        {
            case 0:
            case 2:
            {
                // Facing the hero at threat 1 or 5, within 60 px in its band, starts alert 1; from
                // there, threat 5 starts strike 3.
                if (isFacing(GameCanvas._player) && (threat == 1 || threat == 5))
                {
                    setAnim(1);
                    break;
                }
                boolean edge = atPatrolEdge(1, 1);
                if (animId == 0 && isAnimDone() && !edge)
                    setAnim(2);
                // Walking refreshes the 20-tick pause.
                if (animId == 2)
                {
                    patrolStarted = true;
                    speedX = !facingLeft ? 512 : -512;
                    timer = 20;
                }
                // At an edge the enemy stops, waits 20 ticks and then turns; on the next clear
                // tick after animation 0 ends, it walks again.
                if (patrolStarted && edge)
                {
                    setAnim(0);
                    if (timer > 0)
                    {
                        timer--;
                        break;
                    }
                    timer = 20;
                    setAnim(0);
                    facingLeft = !facingLeft;
                }
                break;
            }
            case 1:
                if (!isFacing(GameCanvas._player))
                {
                    setAnim(0);
                    break;
                }
                if (threat == 5)
                    setAnim(3);
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                if (animId == 3)
                    attackPlayer();
                if (isAnimDone())
                {
                    if (animId != 5 && animId != 6)
                    {
                        setAnim(0);
                        break;
                    }
                    if (lockedActor == this)
                        lockedActor = null;
                    GameCanvas.removeActor(this);
                }
                break;
            case 7:
            case 9:
                if (isAnimDone())
                {
                    if (animId == 7)
                    {
                        setAnim(9);
                        break;
                    }
                    setAnim(0);
                }
                break;
            default:
                break;
        }
        // Outside boss levels, the hero cannot walk through a living enemy.
        if (!GameCanvas.isBossLevel() && animId != 5 && animId != 6)
            snapPlayer();
    }

    private void updateMirrorEnemy()
    {
        // Same patrol as updateChaser with other numbers: 1 idle, 5 walk, 2 strike, 3 hurt and 4
        // death; strikes start only at threat 5.
        speedX = 0;
        threat = classifyThreat();
        resolveWalls(true);
        if (animId != 3 && animId != 4 && animId != 0 && inVerticalReach(0))
            takeHeroAttack();
        switch (animId)
        {
            case 1:
            case 5:
            {
                if (isFacing(GameCanvas._player) && threat == 5)
                {
                    setAnim(2);
                    break;
                }
                boolean edge = atPatrolEdge(1, 1);
                if (animId == 1 && isAnimDone() && !edge)
                    setAnim(5);
                if (animId == 5)
                {
                    patrolStarted = true;
                    speedX = !facingLeft ? 512 : -512;
                    timer = 20;
                }
                if (patrolStarted && edge)
                {
                    setAnim(1);
                    if (timer > 0)
                    {
                        timer--;
                        break;
                    }
                    timer = 20;
                    setAnim(1);
                    facingLeft = !facingLeft;
                }
                break;
            }
            case 2:
            case 3:
            case 4:
                if (animId == 2)
                    attackPlayer();
                if (isAnimDone())
                {
                    if (animId != 4)
                    {
                        setAnim(1);
                        break;
                    }
                    if (lockedActor == this)
                        lockedActor = null;
                    GameCanvas.removeActor(this);
                }
                break;
            default:
                break;
        }
        if (!GameCanvas.isBossLevel() && animId != 4)
            snapPlayer();
    }

    /**
     * 判断是否面向另一个Actor
     */
    private boolean isFacing(Actor other)
    {
        // An actor at the same X counts as in front only when this actor faces right.
        if (other.posX < posX == facingLeft)
            return true;
        return false;
    }

    /**
     * 判断巡逻是否到达边界（前方有墙、脚下悬空或超出巡逻范围）
     */
    private boolean atPatrolEdge(int leftTiles, int rightTiles)
    {
        // Outside boss levels, a wall ahead or missing ground counts as an edge. param1 is the
        // spawn X; with 1 tile each side, (posX - param1) / 16 truncates toward zero, so the edge
        // comes 32 px from spawn, for example spawn 100 and posX 68.
        if (!wallAhead() && grounded || GameCanvas.isBossLevel())
        {
            if ((posX - param1) / 16 < -leftTiles && facingLeft || (posX - param1) / 16 > rightTiles && !facingLeft)
                return true;
            return false;
        }
        return true;
    }

    private void spawnWarning(int anim, int x, int y)
    {
        // Creates a kind 14 child with sprite 13 in state 302 only when none exists.
        if(carried == null)
        {
            spawnChild(14, 13, anim, 302);
            carried.posX = x;
            carried.posY = y;
            carried.facingLeft = false;
        }
    }

    private void updateTrigger()
    {
        Actor hero = GameCanvas._player;
        // Cases that break fall through to removing the trigger, which makes them one-shot; cases
        // that return keep it.
        switch (animId)
        {
            case 0:
                // While the hero rides a holder (0x10), touching this trigger launches it at 14 px
                // per tick forward and 20 up, plays 3 on the holder, hides the holder's child and
                // releases the hero.
                if ((hero.threatFlags & 0x10) != 0 && overlaps(bounds, hero.holder.bounds))
                {
                    fallStartY = hero.posY;
                    hero.speedX = hero.facingLeft ? -3584 : 3584;
                    hero.speedY = -5120;
                    hero.threatFlags &= ~0x10;
                    hero.setAnim(25);
                    hero.holder.setAnim(3);
                    if (hero.holder.carried != null)
                        hero.holder.carried.flags |= FLAG_HIDDEN;
                    hero.setHolder(null);
                    return;
                }
                return;
            case 1:
                // With the hero on a holder (0x80) and one of the listed keys, hero.param1 is set
                // to 1; tryAction sets it back to 0.
                if ((hero.threatFlags & 0x80) != 0 && overlaps(bounds, hero.holder.bounds)
                        && (GameCanvas.hasKeyHeld(16388) || GameCanvas.hasKeyPressed(16388) || (hero.facingLeft ? GameCanvas.hasKeyHeld(2) : GameCanvas.hasKeyHeld(8))))
                {
                    hero.param1 = 1;
                    fallStartY = hero.posY;
                    return;
                }
                return;
            case 4:
                if (overlaps(bounds, hero.bounds))
                {
                    // The message stays while the hero overlaps and is cleared once the hero
                    // leaves and the message time has run out.
                    GameCanvas._message = GameCanvas.getString(2 + GameCanvas._currentWorld, param1);
                    GameCanvas._messageTime = -1;
                    return;
                }
                if (GameCanvas._messageTime <= 0)
                {
                    GameCanvas._message = null;
                    return;
                }
                return;
            case 5:
                if (overlaps(bounds, hero.bounds) && (GameCanvas.hasKeyHeld(16388) || GameCanvas.hasKeyPressed(16388) || (hero.facingLeft ? GameCanvas.hasKeyHeld(2) : GameCanvas.hasKeyHeld(8))))
                {
                    hero.setAnim(25);
                    return;
                }
                return;
            case 6:
                if (overlaps(bounds, hero.bounds))
                    return;
                return;
            case 7:
                if (overlaps(bounds, hero.bounds))
                    return;
                return;
            case 9:
                // Hurts the hero and plays 125 once per touch, since 125 is excluded.
                if (hero.animId != 125 && hero.animId != 58 && overlaps(bounds, hero.bounds))
                {
                    hero.setAnim(125);
                    hurtHero();
                    return;
                }
                return;
            case 10:
                // Holder is assigned directly here, without setHolder's mark.
                if (holder == null && linkId != -1)
                    holder = GameCanvas.findActor(linkId);
                if (overlaps(bounds, hero.bounds) && holder != null)
                {
                    if (holder.animId != 0)
                        holder.setAnim(28);
                    break;
                }
                return;
            case 11:
                if (overlaps(bounds, hero.bounds))
                {
                    Actor linkedActor;
                    // Clears 0x20 on a linked kind 27 that is still in animation 0.
                    if (linkId != -1 && (linkedActor = GameCanvas.findActor(linkId)) != null && linkedActor.kind == 27 && linkedActor.animId == 0)
                        linkedActor.flags &= ~0x20;
                    break;
                }
                return;
            case 12:
                if (overlaps(bounds, hero.bounds))
                {
                    GameCanvas.startAnimation(GameCanvas.findAnimation(param1));
                    break;
                }
                return;
            case 13:
            case 14:
                if (overlaps(bounds, hero.bounds))
                {
                    Actor linkedActor;
                    if (linkId != -1 && (linkedActor = GameCanvas.findActor(linkId)) != null && linkedActor.kind == 22)
                    {
                        linkedActor.flags |= 0x10;
                        linkedActor.setAnim(animId == 14 ? 10 : 9);
                    }
                    break;
                }
                return;
            case 15:
            {
                Actor linkedActor;
                // A linked actor in animation 0 becomes this trigger's holder once. While it stays
                // in 0, the hero is held by this trigger whenever they overlap; once it leaves 0,
                // everything is released and the light region is set.
                if (linkId != -1 && (linkedActor = GameCanvas.findActor(linkId)) != null && linkedActor.animId == 0)
                {
                    setHolder(linkedActor);
                    linkId = -1;
                }
                if (holder != null)
                {
                    if (holder.animId == 0)
                    {
                        if (hero.holder == null)
                        {
                            if (overlaps(bounds, hero.bounds))
                            {
                                hero.setHolder(this);
                                return;
                            }
                            return;
                        }
                        if (hero.holder == this && !overlaps(bounds, hero.bounds))
                        {
                            hero.setHolder(null);
                            return;
                        }
                        return;
                    }
                    holder = null;
                    hero.setHolder(null);
                    GameCanvas.setLightRegion(bounds, true);
                    return;
                }
                return;
            }
            case 16:
                if (!triggered && !blocked)
                {
                    if (GameCanvas._checkpointActor == null)
                        return;
                    // In world type 3, the first update sets hitCount and always-update; later
                    // ticks set speedY from GameCanvas._checkpointValue plus 2048 while hitCount
                    // counts down.
                    if (PagedResourceReader.worldTypes[GameCanvas._currentWorld] == 3)
                    {
                        if (!wasLinked)
                        {
                            hitCount = weaponLevel == 2 ? 230 : 110;
                            wasLinked = true;
                            flags |= 0x10;
                        } else
                        {
                            speedY = GameCanvas._checkpointValue;
                            if (hitCount-- > 0)
                                speedY += 2048;
                        }
                    }
                    if (linkId != -1 && holder == null)
                        holder = GameCanvas.findActor(linkId);
                    if (param4 == 1 && weaponLevel == 2 && overlaps(GameCanvas._checkpointActor.bounds, bounds) && GameCanvas._checkpointActor.holder == this)
                    {
                        GameCanvas._checkpointActor.setAnim(12);
                        // _checkpointActor is moved up one holder level, to the holder of this actor.
                        GameCanvas._checkpointActor.holder = GameCanvas._checkpointActor.holder.holder;
                        return;
                    }
                    return;
                }
                GameCanvas.removeActor(this);
                return;
            case 17:
                if (overlaps(GameCanvas._checkpointActor.bounds, bounds))
                {
                    triggered = true;
                    break;
                }
                return;
            case 19:
                return;
            case 20:
                if (overlaps(hero.bounds, bounds))
                {
                    // A true dialog result switches to state 21 and idles the hero if the last
                    // ground probe reported grounded.
                    if (GameCanvas.showDialog(0, 2 + GameCanvas._currentWorld, param1, -1))
                    {
                        GameCanvas.changeState(21);
                        if (grounded)
                            hero.setAnim(1);
                    }
                    break;
                }
                return;
            case 21:
                if (overlaps(hero.bounds, bounds))
                {
                    if (GameCanvas.showDialog(2, 2 + GameCanvas._currentWorld, param1, param4))
                        GameCanvas.changeState(21);
                    break;
                }
                return;
            case 22:
                if (overlaps(bounds, hero.bounds))
                    break;
                return;
            case 23:
                for (int n = 0; n < GameCanvas._actorCount; n++)
                {
                    // Marks overlapping kind 11 actors.
                    if (GameCanvas._actors[n].kind == 11 && overlaps(GameCanvas._actors[n].bounds, bounds))
                        GameCanvas._actors[n].wasLinked = true;
                }
                return;
            case 24:
                for (int n = 0; n < GameCanvas._actorCount; n++)
                {
                    // Stops overlapping kind 9 actors, snaps them to the middle of their column
                    // with animation 0, and removes the trigger.
                    if (GameCanvas._actors[n].kind == 9 && overlaps(bounds, GameCanvas._actors[n].bounds))
                    {
                        GameCanvas._actors[n].speedX = 0;
                        GameCanvas._actors[n].alignTo(0, FLAG_PIXEL_X);
                        GameCanvas.removeActor(this);
                    }
                }
                return;
            case 25:
                if (overlaps(hero.bounds, bounds))
                {
                    Actor linkedActor;
                    // Removes a linked camera zone after releasing any limit it set and clearing
                    // the region; zones with param1 1 are kept.
                    if (linkId != -1 && (linkedActor = GameCanvas.findActor(linkId)) != null && linkedActor.kind == 37 && linkedActor.param1 != 1)
                    {
                        if (linkedActor.param1 == 10 && linkedActor.bounds[0] == GameCanvas._cameraMinX)
                            GameCanvas._cameraMinX = 0;
                        if (linkedActor.param1 == 11 && linkedActor.bounds[2] == GameCanvas._cameraMaxX)
                            GameCanvas._cameraMaxX = 0;
                        if (linkedActor.param1 == 12 && linkedActor.bounds[1] == GameCanvas._cameraMinY)
                            GameCanvas._cameraMinY = 0;
                        if (linkedActor.param1 == 13 && linkedActor.bounds[3] == GameCanvas._cameraMaxY)
                            GameCanvas._cameraMaxY = 0;
                        if (GameCanvas._region != null)
                            GameCanvas._region = null;
                        GameCanvas.removeActor(linkedActor);
                    }
                    break;
                }
                return;
            case 26:
                // Triggers only while the hero is in animation 15 or 16, and only for _difficulty
                // below 2.
                if (hero.animId != 15 && hero.animId != 16 || !overlaps(bounds, hero.bounds) || GameCanvas._difficulty >= 2)
                    return;
                GameCanvas.changeState(28);
                break;
            default:
                return;
        }
        GameCanvas.removeActor(this);
    }

    private void updateGadget()
    {
        // Speed is cleared each tick, and only animation 6 sets it again, at 3 px per tick,
        // turning when timer passes 15, that is every 16 ticks.
        speedX = 0;
        speedY = 0;
        int nextAnim;
        switch (animId)
        {
            case 0:
            case 3:
            case 6:
                // On touching the hero, 0 goes to 1 with state 302, 3 goes to 4, and 6 goes to 7.
                if (overlaps(GameCanvas._player.bounds, bounds))
                {
                    if (animId == 0)
                    {
                        state = 302;
                        nextAnim = 1;
                        break;
                    }
                    if (animId == 3)
                    {
                        nextAnim = 4;
                        break;
                    }
                    nextAnim = 7;
                    break;
                }
                if (animId == 6)
                {
                    timer++;
                    if (timer > 15)
                    {
                        facingLeft = !facingLeft;
                        timer = 0;
                    }
                    speedX = facingLeft ? 768 : -768;
                    return;
                }
                return;
            case 1:
            case 7:
                // 7 returns to 6 once off screen; 1 goes to 5 when done.
                if (animId == 7)
                {
                    if (!isOnScreen())
                    {
                        nextAnim = 6;
                        break;
                    }
                    return;
                }
                if (isAnimDone())
                {
                    nextAnim = 5;
                    break;
                }
                return;
            case 4:
                // In 4, the hero is hit when it meets the second box, and the gadget returns to 3
                // when 4 ends.
                if (overlaps(GameCanvas._player.bounds, prevBounds))
                    attackPlayer();
                if (isAnimDone())
                {
                    nextAnim = 3;
                    break;
                }
                return;
            case 9:
            case 20:
                if (GameCanvas.isFinalLevel())
                {
                    // On the final level, a hero strike plays 21 or 22 and spawns three kind 8
                    // effects below the gadget; touching it without striking hurts the hero.
                    if (overlaps(GameCanvas._player.prevBounds, bounds))
                    {
                        setAnim(animId == 9 ? 21 : 22);
                        spawn(8, 7, 12, 310);
                        spawned.facingLeft = facingLeft;
                        spawned.posX = posX;
                        spawned.posY = posY + 96;
                        spawned.fixedX = posX << 8;
                        spawned.fixedY = posY << 8;
                        spawned.accelY = 0;
                        spawned.accelX = 0;
                        spawned.speedY = 0;
                        spawned.speedX = 0;
                        spawned.updateBounds();
                        GameCanvas.addActor(spawned);
                        spawn(8, 7, 15, 310);
                        spawned.facingLeft = facingLeft;
                        spawned.fixedX = posX << 8;
                        spawned.fixedY = posY + 36 << 8;
                        spawned.posX = posX;
                        spawned.posY = posY + 36;
                        spawned.accelY = 0;
                        spawned.accelX = 0;
                        spawned.speedY = 0;
                        spawned.speedX = 0;
                        spawned.updateBounds();
                        GameCanvas.addActor(spawned);
                        spawn(8, 7, 16, 310);
                        spawned.facingLeft = !facingLeft;
                        spawned.fixedX = posX << 8;
                        spawned.fixedY = posY + 26 << 8;
                        spawned.posX = posX;
                        spawned.posY = posY + 26;
                        spawned.accelY = 0;
                        spawned.accelX = 0;
                        spawned.speedY = 0;
                        spawned.speedX = 0;
                        spawned.updateBounds();
                        GameCanvas.addActor(spawned);
                        return;
                    }
                    if (overlaps(GameCanvas._player.bounds, bounds) && !heroAttacking())
                    {
                        GameCanvas._player.handleInteraction(4, 0, 0, this);
                        return;
                    }
                }
                return;
            case 15:
                // 0x400 comes from the record when animation 15 has data[7] equal to 1.
                if ((flags & 0x400) != 0 && overlaps(GameCanvas._player.bounds, bounds))
                {
                    nextAnim = 16;
                    break;
                }
                return;
            case 16:
                if (!overlaps(GameCanvas._player.bounds, bounds) && isAnimDone())
                {
                    nextAnim = 15;
                    break;
                }
                return;
            case 18:
            case 19:
                if (GameCanvas.isFinalLevel())
                {
                    // Matches the hero's horizontal speed, which is applied on the next integrate.
                    speedX = GameCanvas._player.speedX;
                    if (animId == 18 && GameCanvas._state == 8)
                    {
                        nextAnim = 19;
                        break;
                    }
                }
                return;
            case 21:
            case 22:
                if (isAnimDone())
                {
                    GameCanvas.removeActor(this);
                    return;
                }
                return;
            default:
                return;
        }
        setAnim(nextAnim);
    }

    /**
     * 存档点：主角接触时写入存档数据并移除自身
     */
    private void saveProgress()
    {
        if (!overlaps(bounds, GameCanvas._player.bounds))
            return;
        // The stored world number only grows.
        if (GameCanvas.readByte(GameCanvas._saveData, 14) < GameCanvas._currentWorld)
            GameCanvas.writeByte(GameCanvas._saveData, 14, GameCanvas._currentWorld);
        GameCanvas.writeShort(GameCanvas._saveData, 15, (short) uid);
        GameCanvas.writeShort(GameCanvas._saveData, 16, (short) posX);
        GameCanvas.writeShort(GameCanvas._saveData, 18, (short) posY);
        GameCanvas.writeShort(GameCanvas._saveData, 20, (short) (GameCanvas._player.facingLeft ? 1 : 0));
        GameCanvas.writeShort(GameCanvas._saveData, 22, (short) collected);
        GameCanvas.writeShort(GameCanvas._saveData, 24, (short) inputLocked);
        GameCanvas.writeShort(GameCanvas._saveData, 32, (short) GameCanvas._playerInfo[0]);
        GameCanvas.writeShort(GameCanvas._saveData, 34, (short) GameCanvas._playerInfo[3]);
        // GameCanvas._playerInfo[2] is stored divided by 1000 so that it fits in a short.
        GameCanvas.writeShort(GameCanvas._saveData, 36, (short) (GameCanvas._playerInfo[2] / 1000));
        GameCanvas.writeShort(GameCanvas._saveData, 38, (short) GameCanvas._playerInfo[4]);
        GameCanvas.writeShort(GameCanvas._saveData, 26, GameCanvas._health);
        GameCanvas.writeShort(GameCanvas._saveData, 28, GameCanvas._maxHealth);
        GameCanvas.writeShort(GameCanvas._saveData, 30, (short) 0);
        GameCanvas.removeActor(this);
        // Every listed actor except those marked -98 is written through saveActorState.
        for (int n = 0; n < GameCanvas._actorCount; n++)
        {
            // saveSlot -98 marks actors that are not saved.
            if (GameCanvas._actors[n] != null && GameCanvas._actors[n].saveSlot != -98)
                GameCanvas.saveActorState(GameCanvas._actors[n], GameCanvas._actors[n].saveSlot);
        }
        for (int n = 0; n < GameCanvas._actorCapacity; n++)
        {
            // State records are 14 entries apart; slots flagged -99 get -99 in their first entry.
            if (GameCanvas._actorFlags[n] == -99)
                GameCanvas._actorStates[n * 14] = -99;
        }
    }

    /* === 静态辅助方法 === */
    public static void collectFlags(int i)
    {
        collected |= i;
    }

    /**
     * 判断承载对象是否处于会使本Actor启动的状态
     */
    private boolean holderActive()
    {
        // Several of these kind/animation pairs match those for which setAnim plays sound 0.
        if (holder == null)
            return false;
        switch (holder.kind)
        {
            case 3:
                if (holder.animId != 1 && holder.animId != 18)
                    break;
                return true;
            case 7:
                if (holder.animId == 23)
                    return true;
                break;
            case 11:
                if (holder.animId != 0 && holder.animId != 43)
                    break;
                return true;
            case 12:
                if (holder.animId == 5)
                    return true;
                break;
            case 17:
                if (holder.animId == 61)
                    return true;
                break;
            case 21:
                if (holder.animId == 28)
                    return true;
                break;
            case 23:
                if (holder.animId == 80)
                    return true;
                break;
            case 32:
                if (holder.animId == 44)
                    return true;
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * 跟随承载对象，触发后飞向主角，接触时补充 heroHealth[1] 并消失
     */
    private void updateHealthPickup()
    {
        // The link is resolved once through setHolder; linkId becomes -1 even if no actor was
        // found.
        if (linkId != -1 && holder == null)
        {
            setHolder(GameCanvas.findActor(linkId));
            linkId = -1;
        }
        switch (animId)
        {
            case 0:
                // The pickup stays hidden and pinned to its holder until holderActive; it is then
                // shown, always processed, and launched toward the hero when its appear animation
                // ends.
                if (holder == null)
                    return;
                posX = holder.posX;
                posY = holder.posY;
                if (!holderActive())
                    return;
                flags &= ~FLAG_HIDDEN;
                flags |= 0x10;
                if (isAnimDone())
                {
                    speedX = posX < GameCanvas._player.posX ? 1280 : -1280;
                    setAnim(1);
                    return;
                }
                break;
            case 1:
                // Accelerates at 5 px per tick per tick toward the hero until speedX exceeds 20 px
                // per tick; vertical speed is 30 px per tick toward the hero's box.
                if (speedX > 5120)
                    accelX = 0;
                else
                    accelX = posX < GameCanvas._player.posX ? 1280 : -1280;
                if (posY < GameCanvas._player.bounds[1] + 3)
                    speedY = 7680;
                else if (posY > GameCanvas._player.bounds[3] - 5)
                    speedY = -7680;
                else
                    speedY = 0;
                if (overlaps(GameCanvas._player.bounds, bounds))
                {
                    accelX = 0;
                    speedY = 0;
                    speedX = 0;
                    posX = GameCanvas._player.posX;
                    if (animId == 1)
                    {
                        // Example at difficulty 0 with health 70 and GameCanvas._health 90: the
                        // sum of 110 is capped to 90.
                        heroHealth[1] += healthRefill[GameCanvas._difficulty];
                        // The refill is capped at GameCanvas._health, which is the starting value of
                        // heroHealth[1].
                        if (heroHealth[1] > GameCanvas._health)
                            heroHealth[1] = GameCanvas._health;
                    }
                    setAnim(2);
                    return;
                }
                break;
            case 2:
                // Follows the hero while the pickup animation plays, then removes itself.
                posX = GameCanvas._player.posX;
                if (isAnimDone())
                    GameCanvas.removeActor(this);
                break;
            default:
                break;
        }
    }

    public static void unlockFlags(int i)
    {
        unlocked |= i;
    }

}
