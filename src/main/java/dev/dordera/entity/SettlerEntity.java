package dev.dordera.entity;

import dev.dordera.Dordera;
import dev.dordera.block.TownHallBlockEntity;
import dev.dordera.entity.goal.StrollInVillageGoal;
import dev.dordera.item.ProfessionTokenItem;
import dev.dordera.village.Building;
import dev.dordera.village.EventLog;
import dev.dordera.village.VillageRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * A settler of a dordera village. It carries a profession, an inventory, hunger, mood,
 * experience, a home village and a bed, and can trade with players.
 *
 * <p>All job-specific behaviour lives in its {@link ProfessionBehavior}.
 *
 * <h2>Observability</h2>
 * Every settler narrates itself: the {@linkplain #getActivity activity} string (sent on
 * right-click and saved with the entity) and significant events (arrival with its village
 * diagnosis, profession changes, deaths, trades) land in the {@link EventLog}.
 *
 * <h2>Synced state</h2> Profession, happiness, hunger and job level are entity data. Inventory,
 * experience and village links are server-side state.
 */
public class SettlerEntity extends PathfinderMob implements Merchant {
    /** Everything a settler carries. */
    public static final int INVENTORY_SIZE = 8;
    public static final int MAX_LEVEL = 100;

    /**
     * At 20 ticks per second, this is one minute.
     */
    private static final int HUNGER_TICK = 20 * 60;
    private static final int STARVE_TICK = 20 * 60;
    private static final int MOOD_TICK = 100;
    /**
     * One full day-night cycle in ticks.
     */
    private static final int DAY_TICKS = 24000;

    /** Attribute-modifier id for profession max-health bonuses, owned by the behaviors. */
    public static final Identifier JOB_HEALTH_ID = Dordera.id("guard_training");

    private static final EntityDataAccessor<Integer> PROFESSION =
            SynchedEntityData.defineId(SettlerEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> HAPPINESS =
            SynchedEntityData.defineId(SettlerEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> HUNGER =
            SynchedEntityData.defineId(SettlerEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LEVEL =
            SynchedEntityData.defineId(SettlerEntity.class, EntityDataSerializers.INT);

    private final NonNullList<ItemStack> inventory = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    private int experience;
    private int hungerTimer;
    private int moodTimer;
    /** When the settler last worked; far in the past = idle. */
    private int lastWorkTick = -10000;
    /** When the settler last slept in a bed; far in the past = tired. */
    private int lastSleepTick = -100000;
    @Nullable private BlockPos homeTownHall;
    @Nullable private BlockPos bedPos;
    /** Non-null forces day/night for this settler alone. */
    @Nullable private Boolean nightOverride;
    private String activity = "just arrived";
    private boolean introduced;

    // Merchant state.
    @Nullable private Player tradingPlayer;
    @Nullable private MerchantOffers offers;

    public SettlerEntity(EntityType<? extends SettlerEntity> type, Level level) {
        super(type, level);
        // Items come in only through addToInventory, not by picking up loot.
        setCanPickUpLoot(false);
        this.getNavigation().setCanFloat(true);
        this.getNavigation().setCanOpenDoors(true);
        this.getNavigation().getNodeEvaluator().setCanPassDoors(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.5)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.ATTACK_DAMAGE, 3.0);
    }

    /** The dimension's current daylight state: what a settler's circadian rhythm perceives. */
    public static boolean isNight(Level level) {
        // Unlike isNightNow, this ignores any per-settler override.
        return level.isDarkOutside();
    }

    /** Short id for logs and diagnostics. */
    public String shortId() {
        // The first 8 characters of the 36-character UUID string.
        return getStringUUID().substring(0, 8);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(PROFESSION, Profession.NITWIT.ordinal());
        builder.define(HAPPINESS, 50);
        builder.define(HUNGER, 100);
        builder.define(LEVEL, 1);
    }

    // region identity and profession

    public Profession getProfession() {
        return Profession.byOrdinal(entityData.get(PROFESSION));
    }

    public void setProfession(Profession profession) {
        applyProfession(profession, false);
    }

    /**
     * Applies a profession via the behavior's equip/installGoals. When loading, the change is
     * not announced in the activity line.
     */
    private void applyProfession(Profession profession, boolean loading) {
        Profession before = getProfession();
        entityData.set(PROFESSION, profession.ordinal());
        if (!level().isClientSide()) {
            resetEquipment();
            // The behavior is told about a change only outside loading and only when the
            // profession really differs.
            profession.behavior().equip(this, !loading && before != profession);
            // Drops cached offers so the next getOffers builds them for the new profession.
            this.offers = null;
            installGoals();
            // The tickCount check keeps a profession set before the first tick from replacing the
            // "just arrived" line.
            if (!loading && before != profession && this.tickCount > 0) {
                setActivity("looking for " + profession.displayName().toLowerCase() + " work");
            }
        }
    }

    /** Clears hands and profession bonuses before a re-equip. */
    private void resetEquipment() {
        setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        AttributeInstance health = getAttribute(Attributes.MAX_HEALTH);
        if (health != null) {
            health.removeModifier(JOB_HEALTH_ID);
            // Without the bonus the maximum may drop below current health.
            if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
        }
    }

    /** The one-line answer to "what are you doing and why". */
    public String getActivity() {
        return activity;
    }

    /** Sets the activity line; changes are logged to the {@link EventLog} narrative. */
    public void setActivity(String activity) {
        if (!activity.equals(this.activity)) {
            this.activity = activity;
            EventLog.write("settler " + shortId() + " " + getProfession().displayName(), activity);
        }
    }
    // endregion

    // region needs

    /** 0..100. */
    public int getHappiness() {
        return entityData.get(HAPPINESS);
    }

    public void setHappiness(int value) {
        entityData.set(HAPPINESS, Mth.clamp(value, 0, 100));
    }

    /** 0..100 sustenance; refilled by eating, drained over time (server-side only). */
    public int getHunger() {
        return entityData.get(HUNGER);
    }

    public void setHunger(int value) {
        entityData.set(HUNGER, Mth.clamp(value, 0, 100));
    }

    /**
     * Below 40 counts as hungry. The warning comes at 25 and starvation at 0.
     */
    public boolean isHungry() {
        return getHunger() < 40;
    }

    /** 1..100; rises with experience. */
    public int getJobLevel() {
        return entityData.get(LEVEL);
    }

    public int getExperience() {
        return experience;
    }

    /** Work earns experience that raises the level, and resets the "has worked" clock. */
    public void gainExperience(int amount) {
        this.experience += amount;
        // One level per 10 experience, starting at 1. For example, 25 experience is level 3, and
        // 990 or more is capped at 100. The log line is written only when the level actually
        // changes.
        int level = Math.min(MAX_LEVEL, 1 + this.experience / 10);
        if (level != getJobLevel()) {
            entityData.set(LEVEL, level);
            EventLog.write("settler " + shortId() + " " + getProfession().displayName(),
                    "reached level " + level);
        }
        this.lastWorkTick = this.tickCount;
    }

    /** True when the settler did a job within the last two minutes. */
    public boolean workedRecently() {
        return workedInLast(20 * 120);
    }

    /** True when the settler did a job within the last {@code ticks}. */
    public boolean workedInLast(int ticks) {
        // With the initial -10000, this is false from spawn for any window up to 10000 ticks.
        return this.tickCount - this.lastWorkTick < ticks;
    }

    /** Smaller when experienced: 1.0 at level 1 down to 0.4 at the top level. */
    public float workSpeedFactor() {
        // Level 1 gives 1.0, level 50 gives 1 - 0.6 * 49 / 99 ≈ 0.70, and level 100 gives 0.4.
        return 1.0F - 0.6F * (getJobLevel() - 1) / (MAX_LEVEL - 1);
    }

    /**
     * Forces this settler's day/night perception regardless of the world ({@code null} releases the
     * override).
     */
    public void setNightOverride(@Nullable Boolean night) {
        this.nightOverride = night;
    }

    /** This settler's perception of night: the override, else the world's darkness. */
    public boolean isNightNow() {
        return this.nightOverride != null ? this.nightOverride : level().isDarkOutside();
    }

    @Nullable
    public BlockPos getBedPos() {
        return bedPos;
    }

    public void setBedPos(@Nullable BlockPos pos) {
        // Stored as an immutable copy so a mutable position the caller reuses cannot move the bed.
        this.bedPos = pos == null ? null : pos.immutable();
    }

    /** Marks the settler as slept; resets {@link #restedRecently()}. */
    public void markSlept() {
        this.lastSleepTick = this.tickCount;
    }

    public boolean restedRecently() {
        // The window is 24000 + 3000 = 27000 ticks, one day plus an eighth. With the initial
        // -100000, a new settler is never rested until it sleeps.
        return this.tickCount - this.lastSleepTick < DAY_TICKS + DAY_TICKS / 8;
    }

    /**
     * Gives up the bed: wakes the settler, releases the bed's POI ticket (so another settler can
     * claim it), records the reason in the activity line and forgets the bed.
     */
    public void abandonBed(String reason) {
        if (bedPos == null) return;
        // The settler is woken before the bed's ticket is released.
        if (isSleeping()) stopSleeping();
        if (level() instanceof ServerLevel level) {
            try {
                level.getPoiManager().release(bedPos);
            } catch (RuntimeException ignored) {
                // Already released or unloaded; nothing to undo.
            }
        }
        // The activity line still needs bedPos, so it is cleared only afterwards.
        setActivity("gave up the bed at " + bedPos.toShortString() + ": " + reason);
        bedPos = null;
    }

    // endregion

    // region inventory

    public NonNullList<ItemStack> getInventory() {
        return inventory;
    }

    /** Stores items, returning the leftover that did not fit (empty when fully absorbed). */
    public ItemStack addToInventory(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        // Works on a copy, so the caller's stack is never changed.
        ItemStack remaining = stack.copy();
        // The first pass tops up matching stacks. For example, a slot with 60 of 64 takes 4 of an
        // incoming 10.
        for (int i = 0; i < this.inventory.size() && !remaining.isEmpty(); i++) {
            ItemStack slot = this.inventory.get(i);
            if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, remaining)) {
                int space = slot.getMaxStackSize() - slot.getCount();
                int moved = Math.min(space, remaining.getCount());
                slot.grow(moved);
                remaining.shrink(moved);
            }
        }
        // The rest goes whole into the first empty slot only; after that, remaining is empty.
        for (int i = 0; i < this.inventory.size() && !remaining.isEmpty(); i++) {
            if (this.inventory.get(i).isEmpty()) {
                this.inventory.set(i, remaining.copy());
                remaining = ItemStack.EMPTY;
            }
        }
        return remaining;
    }

    public boolean inventoryHasSpace() {
        // Only a fully empty slot counts as space; partly filled stacks do not.
        for (ItemStack s : this.inventory) if (s.isEmpty()) return true;
        return false;
    }

    public int inventoryCount() {
        int n = 0;
        // Counts items, not occupied slots.
        for (ItemStack s : this.inventory) n += s.getCount();
        return n;
    }

    public boolean hasFood() {
        for (ItemStack s : this.inventory) {
            if (!s.isEmpty() && s.has(DataComponents.FOOD)) return true;
        }
        return false;
    }

    // endregion

    // region village links

    public void setHomeTownHall(@Nullable BlockPos pos) {
        // Stored as an immutable copy, for the same reason as the bed.
        this.homeTownHall = pos == null ? null : pos.immutable();
    }

    @Nullable
    public BlockPos getHomeTownHall() {
        return homeTownHall;
    }

    /**
     * The hall of the village this settler is currently inside. The stored home hall is trusted
     * only while it is loaded and the settler is still inside its village; otherwise the village
     * at the settler's current position is looked up and remembered as the new home hall.
     */
    @Nullable
    public TownHallBlockEntity getVillage() {
        // Inside another loaded village, this replaces the stored home hall. Outside any village
        // it returns null but keeps the stored hall. On the client it always returns null.
        if (level() instanceof ServerLevel serverLevel) {
            if (this.homeTownHall != null && serverLevel.isLoaded(this.homeTownHall)
                    && serverLevel.getBlockEntity(this.homeTownHall) instanceof TownHallBlockEntity hall
                    && hall.contains(blockPosition())) {
                return hall;
            }
            TownHallBlockEntity nearestHall = VillageRegistry.villageAt(serverLevel, blockPosition());
            if (nearestHall != null) this.homeTownHall = nearestHall.getBlockPos();
            return nearestHall;
        }
        return null;
    }

    // endregion

    // region brain

    @Override
    protected void registerGoals() {
        installGoals();
    }

    /** Rebuilds the brain for the current profession. */
    private void installGoals() {
        // Everything is cleared first so re-applying a profession never stacks duplicate goals.
        // Lower priority numbers run first.
        this.goalSelector.removeAllGoals(g -> true);
        this.targetSelector.removeAllGoals(g -> true);

        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new OpenDoorGoal(this, true));
        getProfession().behavior().installGoals(this, this.goalSelector, this.targetSelector);

        if (getProfession().behavior().strolls()) {
            this.goalSelector.addGoal(8, new StrollInVillageGoal(this, 0.6));
        }
        this.goalSelector.addGoal(9, new LookAtPlayerGoal(this, Player.class, 6.0F));
        this.goalSelector.addGoal(10, new RandomLookAroundGoal(this));
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel serverLevel)) return;

        // Arrival: two ticks so the entity is fully loaded, then one line telling the truth.
        if (this.tickCount == 2 && !this.introduced) {
            this.introduced = true;
            TownHallBlockEntity hall = getVillage();
            EventLog.write("settler " + shortId(),
                    "appeared at " + blockPosition().toShortString() + "; village: "
                            + (hall == null ? "NONE within reach of a Town Hall"
                            : "Town Hall at " + hall.getBlockPos().toShortString()));
            setActivity(hall == null
                    ? "idle: not inside any village (I must stand inside one: its town square,"
                    + " a building's yard, a field or a road)"
                    : "idle: no job yet (use a token on me)");
        }

        if (this.tradingPlayer != null) {
            // Releases the settler once the customer has died or closed the trade menu.
            if (!this.tradingPlayer.isAlive()
                    || !(this.tradingPlayer.containerMenu instanceof MerchantMenu)) {
                setTradingPlayer(null);
            } else {
                // Stand still and keep eye contact with the customer.
                getNavigation().stop();
                getLookControl().setLookAt(this.tradingPlayer);
            }
        }

        // Hunger drops 1 point per minute, so a full 100 empties in 100 minutes. Since it falls by
        // one at a time, the warning at 25 fires once on each pass downward.
        if (++this.hungerTimer >= HUNGER_TICK) {
            this.hungerTimer = 0;
            setHunger(getHunger() - 1);
            if (getHunger() == 25) {
                setActivity("getting hungry: I need food in a chest beside a Storage Marker");
            }
        }
        // Runs every 1200 ticks of the entity's counter, independent of hungerTimer. Each time it
        // deals 2 damage while hunger is 0.
        if (getHunger() == 0 && this.tickCount % STARVE_TICK == 0) {
            setActivity("STARVING: no food anywhere in the village");
            hurtServer(serverLevel, damageSources().starve(), 2.0F);
        }

        // Happiness moves one point per 100 ticks, so a 50-point swing takes 5000 ticks.
        if (++this.moodTimer >= MOOD_TICK) {
            this.moodTimer = 0;
            updateMood();
            // Keep the idle line in step with whether the settler is inside a village.
            boolean saysNoVillage = this.activity.startsWith("idle: not inside any village");
            TownHallBlockEntity hall = getVillage();
            if (saysNoVillage && hall != null) {
                setActivity("idle: no job yet (use a token on me)");
            } else if (!saysNoVillage && hall == null && this.activity.startsWith("idle")) {
                setActivity("idle: not inside any village (I must stand inside one: its town square,"
                        + " a building's yard, a field or a road)");
            }
        }
    }

    /** Eases happiness one step toward a target computed from needs and village state. */
    private void updateMood() {
        // The target may fall outside 0..100. Only one step is taken per update, and setHappiness
        // clamps the result.
        int target = 50;
        int hunger = getHunger();
        if (hunger >= 60) target += 20;
        else if (hunger < 20) target -= 30;
        else if (hunger < 40) target -= 10;

        target += getProfession().behavior().moodAdjust(this);

        if (restedRecently()) target += 10;
        else if (this.tickCount > DAY_TICKS) target -= 10;

        TownHallBlockEntity hall = getVillage();
        if (hall == null) target -= 20;
        else if (hall.isRaidActive()) target -= 15;

        if (getHealth() < getMaxHealth() * 0.5F) target -= 10;

        int current = getHappiness();
        if (current < target) setHappiness(current + 1);
        else if (current > target) setHappiness(current - 1);
    }

    /** Consumes the first usable food in the inventory; true when it ate. */
    public boolean eatFromInventory() {
        for (int i = 0; i < this.inventory.size(); i++) {
            ItemStack stack = this.inventory.get(i);
            FoodProperties food = stack.get(DataComponents.FOOD);
            if (food != null) {
                eat(food);
                stack.shrink(1);
                if (stack.isEmpty()) this.inventory.set(i, ItemStack.EMPTY);
                return true;
            }
        }
        return false;
    }

    /** Eats a food item: hunger up, and a full stomach revives the work clock. */
    public void eat(FoodProperties food) {
        // Each point of nutrition is worth 6 hunger, so nutrition 5 gives +30. setHunger clamps
        // the total at 100.
        setHunger(getHunger() + food.nutrition() * 6);
        // This pulls the work clock to at most HUNGER_TICK (1200) ticks ago, so workedRecently
        // (2400 ticks) stays true for about another 1200 ticks after eating. A more recent real
        // job is kept.
        this.lastWorkTick = Math.max(this.lastWorkTick, this.tickCount - HUNGER_TICK);
    }

    // endregion

    // region interaction

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // The behavior may handle the token itself. Otherwise the token sets the profession on the
        // server, and both sides report success.
        if (held.getItem() instanceof ProfessionTokenItem token) {
            // A behavior can claim the token interaction first.
            InteractionResult tokenCustom =
                    getProfession().behavior().onInteract(this, player, hand);
            if (tokenCustom != null) return tokenCustom;
            if (!level().isClientSide()) {
                EventLog.write("player " + player.getGameProfile().name(),
                        "gave settler " + shortId() + " a "
                                + token.getProfession().displayName() + " token at "
                                + blockPosition().toShortString());
                setProfession(token.getProfession());
                // Creative players keep the token.
                if (!player.getAbilities().instabuild) held.shrink(1);
                player.sendOverlayMessage(Component.literal(
                        "This settler is now a " + token.getProfession().displayName() + ".")
                        .withColor(0x55FF55));
            }
            return InteractionResult.SUCCESS;
        }
        // Profession-specific interaction first.
        InteractionResult custom = getProfession().behavior().onInteract(this, player, hand);
        if (custom != null) return custom;
        // An empty hand shows the status line instead of falling through to the default
        // interaction.
        if (held.isEmpty()) {
            if (!level().isClientSide()) {
                EventLog.write("player " + player.getGameProfile().name(),
                        "checked settler " + shortId() + ": " + this.activity);
                player.sendSystemMessage(statusLine());
            }
            return InteractionResult.SUCCESS;
        }
        return super.mobInteract(player, hand);
    }

    // endregion

    // region merchant

    /**
     * Opens the trading screen for a player. Offers are computed fresh at the start of the
     * conversation and kept until it ends. The menu's validity re-checks the distance and the
     * trading partner.
     */
    public void startTrading(Player player) {
        // Another player is refused only while the current partner is alive and still in a trade
        // menu. A stale partner is simply replaced.
        if (this.tradingPlayer != null && this.tradingPlayer != player
                && this.tradingPlayer.isAlive()
                && this.tradingPlayer.containerMenu instanceof MerchantMenu) {
            player.sendSystemMessage(Component.literal("The " + getProfession().displayName()
                    + " is busy with " + this.tradingPlayer.getGameProfile().name() + ".")
                    .withColor(0xFF5555));
            return;
        }
        // Cleared so the conversation starts with offers computed fresh. This also discards any
        // offers pinned with overrideOffers.
        this.offers = null;
        MerchantOffers current = getOffers();
        setTradingPlayer(player);
        EventLog.write("player " + player.getGameProfile().name(),
                "opened the trade screen of " + getProfession().displayName() + " "
                        + shortId() + " (" + current.size() + " offers)");
        openTradingScreen(player, getDisplayName(), 1);
        // If no trade menu opened, the busy flag must not stick, or the settler stands still forever.
        if (!(player.containerMenu instanceof MerchantMenu)) setTradingPlayer(null);
    }

    /** Holds the settler still while a customer browses. */
    @Override
    protected void updateControlFlags() {
        super.updateControlFlags();
        if (this.tradingPlayer != null) {
            // The superclass re-enables the MOVE flag on every control-flag update, so it has to
            // be disabled again here for as long as a customer is attached.
            this.goalSelector.disableControlFlag(Goal.Flag.MOVE);
        }
    }

    public boolean isBusy() {
        return this.tradingPlayer != null;
    }

    public void setTradingPlayer(@Nullable Player player) {
        if (player == null && this.tradingPlayer != null) {
            EventLog.write("settler " + shortId() + " " + getProfession().displayName(),
                    "finished trading with " + this.tradingPlayer.getGameProfile().name());
            // The log line needs the old partner, so it is written before the field is cleared.
            this.offers = null; // recompute fresh for the next customer
        }
        this.tradingPlayer = player;
        // MOVE is re-enabled only when no one is trading.
        this.goalSelector.setControlFlag(Goal.Flag.MOVE, player == null);
    }

    @Nullable
    public Player getTradingPlayer() {
        return this.tradingPlayer;
    }

    @Override
    public MerchantOffers getOffers() {
        if (this.offers == null) {
            this.offers = getProfession().behavior().offers(this);
        }
        return this.offers;
    }

    /** Pins a specific offer set instead of the per-profession catalogue. */
    public void overrideOffers(MerchantOffers offers) {
        // Pinned offers last only until the next profession change or trade start or end, all of
        // which reset the cache.
        this.offers = offers;
    }

    @Override
    public void notifyTrade(MerchantOffer offer) {
        // Each completed trade uses up the offer once and is worth 2 experience.
        offer.increaseUses();
        gainExperience(2);
        String who = this.tradingPlayer == null
                ? "someone" : this.tradingPlayer.getGameProfile().name();
        String gave = offer.getCostA().getCount() + " "
                + offer.getCostA().getHoverName().getString();
        String got = offer.getResult().getCount() + " "
                + offer.getResult().getHoverName().getString();
        EventLog.write("settler " + shortId() + " " + getProfession().displayName(),
                "traded " + got + " for " + gave + " with " + who);
        if (this.tradingPlayer != null) {
            this.tradingPlayer.sendSystemMessage(Component.literal(
                    "Traded " + gave + " for " + got + ".").withColor(0x55FF55));
        }
        // Lets the profession react to the completed trade.
        getProfession().behavior().onTrade(this, offer);
    }

    @Override
    public void notifyTradeUpdated(ItemStack stack) {
    }

    @Override
    public int getVillagerXp() {
        return this.experience;
    }

    @Override
    public void overrideXp(int xp) {
    }

    @Override
    public boolean showProgressBar() {
        return false;
    }

    @Override
    public SoundEvent getNotifyTradeSound() {
        return SoundEvents.VILLAGER_YES;
    }

    @Override
    public boolean isClientSide() {
        return level().isClientSide();
    }

    @Override
    public boolean stillValid(Player player) {
        // The player must be the current partner and within 4 blocks of interaction range. The
        // behavior may veto further.
        return this.tradingPlayer == player && isAlive() && player.isWithinEntityInteractionRange(this, 4.0)
                && getProfession().behavior().tradeStillValid(this, player);
    }

    // endregion

    // region status

    /**
     * One line that tells the truth about the settler: job, what it is doing, its needs, its
     * village and its bed.
     */
    public Component statusLine() {
        String village = homeTownHall == null ? "no village" : "village at " + homeTownHall.toShortString();
        String bed = this.bedPos == null ? "no bed" : "bed at " + bedPos.toShortString();
        TownHallBlockEntity home = getVillage();
        // Name the bed by the building that contains it; without a bed, say why when the village
        // does have homes.
        if (this.bedPos != null && home != null) {
            Building house = home.buildingWithBed(this.bedPos);
            bed = house != null ? "lives in " + house.displayName() : bed;
        } else if (this.bedPos == null && home != null && home.hasHomes()) {
            bed = "no bed: no free bed in a Home or Barracks I may use";
        }
        // Only these prefixes colour the activity red. An activity line set elsewhere must start
        // with one of them to be shown as a problem.
        boolean problem = this.activity.startsWith("idle") || this.activity.startsWith("hungry")
                || this.activity.startsWith("STARVING") || this.activity.startsWith("getting hungry")
                || this.activity.startsWith("waiting") || this.activity.startsWith("night: no")
                || this.activity.startsWith("gave up") || this.activity.startsWith("storage:");
        return Component.literal(getProfession().displayName() + " (lvl " + getJobLevel() + "): ")
                .withColor(0xFFAA00)
                .append(Component.literal(this.activity).withColor(problem ? 0xFF5555 : 0x55FF55))
                .append(Component.literal("  |  happiness " + getHappiness()
                        + "%  hunger " + getHunger() + "%  health " + (int) getHealth() + "/"
                        + (int) getMaxHealth() + "  carrying " + inventoryCount()
                        + "  |  " + village + ", " + bed).withColor(0xAAAAAA));
    }

    // endregion

    // region persistence

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Saved by profession id rather than the synced ordinal, so reordering the enum does not
        // break saves.
        output.putString("profession", getProfession().id());
        output.putInt("happiness", getHappiness());
        output.putInt("hunger", getHunger());
        output.putInt("experience", this.experience);
        // Elapsed ticks, not absolute ones: the entity's tick counter restarts on load.
        output.putInt("ticks_since_sleep", Math.min(this.tickCount - this.lastSleepTick, 100_000));
        output.putBoolean("introduced", this.introduced);
        output.putString("activity", this.activity);
        if (this.homeTownHall != null) {
            output.putInt("hall_x", this.homeTownHall.getX());
            output.putInt("hall_y", this.homeTownHall.getY());
            output.putInt("hall_z", this.homeTownHall.getZ());
        }
        if (this.bedPos != null) {
            output.putInt("bed_x", this.bedPos.getX());
            output.putInt("bed_y", this.bedPos.getY());
            output.putInt("bed_z", this.bedPos.getZ());
        }
        ContainerHelper.saveAllItems(output, this.inventory);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        setHappiness(input.getIntOr("happiness", 50));
        setHunger(input.getIntOr("hunger", 100));
        this.experience = input.getIntOr("experience", 0);
        // The level is not saved; it is recomputed from experience with the same formula as
        // gainExperience.
        entityData.set(LEVEL, Math.min(MAX_LEVEL, 1 + this.experience / 10));
        // Rebuilds an absolute tick from the saved elapsed count, relative to the restarted
        // counter. The value may be negative. With no saved value, 100000 ticks means the settler
        // is not rested.
        this.lastSleepTick = this.tickCount - input.getIntOr("ticks_since_sleep", 100_000);
        this.introduced = input.getBooleanOr("introduced", false);
        // The activity is restored before applyProfession, which leaves it untouched when loading.
        this.activity = input.getStringOr("activity", this.activity);
        // The x key alone decides whether a hall was saved.
        if (input.getInt("hall_x").isPresent()) {
            this.homeTownHall = new BlockPos(
                    input.getIntOr("hall_x", 0),
                    input.getIntOr("hall_y", 0),
                    input.getIntOr("hall_z", 0));
        }
        if (input.getInt("bed_x").isPresent()) {
            this.bedPos = new BlockPos(
                    input.getIntOr("bed_x", 0),
                    input.getIntOr("bed_y", 0),
                    input.getIntOr("bed_z", 0));
        }
        // Cleared first so slots missing from the save end up empty.
        this.inventory.clear();
        ContainerHelper.loadAllItems(input, this.inventory);
        // Loading re-equips through the normal path; keep the saved health within the new maximum.
        float health = getHealth();
        applyProfession(Profession.byId(input.getStringOr("profession", "nitwit")), true);
        setHealth(Math.min(health, getMaxHealth()));
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (level() instanceof ServerLevel serverLevel) {
            String cause = source.getMsgId();
            EventLog.write("settler " + shortId() + " " + getProfession().displayName(),
                    "DIED at " + blockPosition().toShortString() + ": " + cause);
            Component msg = Component.literal("A " + getProfession().displayName().toLowerCase()
                    + " has died" + ("starve".equals(cause)
                    ? " of hunger. Keep food in a chest beside a Storage Marker."
                    : " (" + cause + ").")).withColor(0xFF5555);
            for (ServerPlayer player : serverLevel.players()) {
                // Squared distance avoids a square root: players within 120 blocks (14400 squared)
                // are told.
                if (player.distanceToSqr(this) <= 120.0 * 120.0) {
                    player.sendSystemMessage(msg);
                }
            }
        }
        // Frees the bed's POI ticket so another settler can claim it.
        if (this.bedPos != null && level() instanceof ServerLevel level) {
            try {
                level.getPoiManager().release(this.bedPos);
            } catch (RuntimeException ignored) {
                // Already released or unloaded; nothing to undo.
            }
            this.bedPos = null;
        }
    }

    /** Drops everything the settler carried. */
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        for (ItemStack stack : this.inventory) {
            if (!stack.isEmpty()) spawnAtLocation(level, stack);
        }
        // Cleared so the same stacks cannot be dropped a second time.
        this.inventory.clear();
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false; // settlers never despawn
    }

    // endregion
}
