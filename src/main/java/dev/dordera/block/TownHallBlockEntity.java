package dev.dordera.block;

import dev.dordera.entity.NecromancerEntity;
import dev.dordera.entity.Profession;
import dev.dordera.entity.SettlerEntity;
import dev.dordera.explorer.HallDirectory;
import dev.dordera.feature.Features;
import dev.dordera.item.ProfessionTokenItem;
import dev.dordera.registry.ModBlockEntities;
import dev.dordera.registry.ModEntities;
import dev.dordera.village.Building;
import dev.dordera.village.BuildingScanner;
import dev.dordera.village.EventLog;
import dev.dordera.village.MarkerType;
import dev.dordera.village.StorageRooms;
import dev.dordera.village.VillageArea;
import dev.dordera.village.VillageRegistry;
import dev.dordera.village.rules.BarracksRule;

import it.unimi.dsi.fastutil.longs.LongList;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiRecord;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public class TownHallBlockEntity extends BlockEntity {

	/** Square radius used by saves from before the building system. */
	public static final int RADIUS = 60;

	/** Vertical band around the hall's floor for edge particles and raid spawns. */
	public static final int VERTICAL_RADIUS = 32;

	/**
	 * One census every 100 ticks, which is 5 seconds at 20 ticks per second.
	 */
	private static final int CENSUS_INTERVAL = 100;

	/** Ground recompute interval, in ticks (30 seconds). */
	private static final int AREA_INTERVAL = 600;

	/**
	 * Edge particles are sent twice a second.
	 */
	private static final int EDGE_PARTICLE_INTERVAL = 10;

	private static final int EDGE_VIEW_RANGE = 24;

	/**
	 * The cap applies per player on each particle pass.
	 */
	private static final int EDGE_PARTICLE_CAP = 200;

	/**
	 * RGB colours for the dust particles. The road colour marks road-only boundary columns.
	 */
	private static final int EDGE_COLOUR = 0xD9895A;
	private static final int ROAD_EDGE_COLOUR = 0x4FCF9A;

	/** Ticks between growth checks. */
	private static final int GROWTH_INTERVAL = 3600;

	/** Below this happiness the village stops growing new settlers. */
	private static final int GROWTH_HAPPINESS = 60;

	/** Minimum settlers before nights can become dangerous. */
	private static final int RAID_MIN_POPULATION = 3;

	/** Ticks the Necromancer may be missing (unloaded, banished) before the raid is called off. */
	private static final int RAID_GRACE_TICKS = 60 * 60;

	/** Ticks per 24-hour game day, for rolling the raid die once per evening. */
	private static final long DAY_TICKS = 24000L;

	/** A building marker registered with this hall. */
	public record Marker(MarkerType type, BlockPos pos) {}

	private final List<Marker> markers = new ArrayList<>();
	private final List<Building> buildings = new ArrayList<>();

	/** Round-robin over buildings: one re-scan per census tick. */
	private int revalidateIndex;

	/** Beds set aside for players; settlers never take these. */
	private final Set<BlockPos> playerBeds = new HashSet<>();

	private VillageArea area;
	private int baseRadius = VillageArea.BASE_RADIUS;
	private int yard = VillageArea.YARD;
	private int placementTolerance = VillageArea.PLACEMENT_TOLERANCE;
	private boolean areaDirty = true;
	private boolean legacyBounds;
	private boolean legacyNoticeSent;
	private String name = "";
	private String founder = "";
	private int tickCounter;
	private int growthTimer;
	private int population;
	private int presentPopulation;
	private int averageHappiness;
	private int beds;
	private int guardBeds;
	private int civilianBeds;
	private final Map<Profession, Integer> professionCounts = new EnumMap<>(Profession.class);

	private boolean raidActive;
	/**
	 * -1 means no raid is pending; 0 or more is the number of ticks left.
	 */
	private int raidCountdown = -1;
	private int raidMissingTicks;
	private int raidGraceTicks = RAID_GRACE_TICKS;
	/**
	 * -1 means no night has been rolled yet.
	 */
	private long lastRaidCheckDay = -1;
	private int raidsWon;
	@Nullable private UUID necromancerId;
	@Nullable private UUID lostNecromancerId;

	public TownHallBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.TOWN_HALL, pos, state);
		this.area = VillageArea.square(pos, baseRadius);
	}

	/** Whether the position lies inside the village area. */
	public boolean contains(BlockPos pos) {
		return area.contains(pos);
	}

	/** Inside the claim (hull plus tolerance): where markers and the Town Hall may be placed. */
	public boolean claimable(BlockPos pos) {
		return area.claimable(pos, placementTolerance);
	}

	/** {@link #claimable(BlockPos)} with a caller-narrowed reach. */
	public boolean claimable(BlockPos pos, int tolerance) {
		// Callers can only narrow the reach. With placementTolerance 8, a request of 12 gives 8
		// and a request of -3 gives 0.
		return area.claimable(pos, Math.max(0, Math.min(tolerance, placementTolerance)));
	}

	/** The hull: rendering and worst-case bounds only, never a placement permit. */
	public AABB area() {
		return area.aabb();
	}

	public VillageArea getArea() {
		return area;
	}

	/** Hull half-extent: the worst-case XZ bound, for coarse scans and rendering. */
	public int getRadius() {
		return area.hullHalfExtent();
	}

	public int getBaseRadius() {
		return baseRadius;
	}

	public void setRadius(int radius) {
		setBaseRadius(radius);
	}

	/** Founder adjustment of the town square; leaves the legacy bounds. */
	public void setBaseRadius(int radius) {
		// Negative radii become 0. Any explicit change ends the legacy square.
		baseRadius = Math.max(0, radius);
		legacyBounds = false;
		recomputeArea();
	}

	public void setYard(int yard) {
		this.yard = Math.max(0, yard);
		recomputeArea();
	}

	public void setPlacementTolerance(int tolerance) {
		placementTolerance = Math.max(0, tolerance);
		setChanged();
	}

	/** True while the village still runs its old square from an older save. */
	public boolean isLegacyBounds() {
		return legacyBounds;
	}

	/** Whether the X/Z column lies on the area's boundary. */
	public boolean isBoundaryColumn(int x, int z) {
		return area.isBoundary(x, z);
	}

	/**
	 * Without a server level no full compute is possible. A plain square is used instead, and
	 * areaDirty makes the first server tick redo it.
	 */
	private void recomputeArea() {
		if (getLevel() instanceof ServerLevel level) {
			recomputeAreaNow(level);
		} else {
			this.area = VillageArea.square(getBlockPos(), baseRadius);
			this.areaDirty = true;
			setChanged();
		}
	}

	/**
	 * Recompute the ground area now from the town square, the ground buildings
	 * and the Farm and Lumber markers. Logs when it takes longer than 5 ms.
	 */
	public void recomputeAreaNow(ServerLevel level) {
		long start = System.nanoTime();
		this.area = VillageArea.compute(level, getBlockPos(), baseRadius, yard,
				groundBuildings(), markers(MarkerType.FARM), markers(MarkerType.LUMBER), area);
		this.areaDirty = false;
		setChanged();
		// Nanoseconds are truncated to whole milliseconds, so a 5.9 ms recompute reads as 5 and is
		// not logged.
		long ms = (System.nanoTime() - start) / 1_000_000;
		if (ms > 5) {
			EventLog.write("village " + getBlockPos().toShortString(),
					"area recompute took " + ms + " ms (" + area.roadCount() + " road columns, " + area.sizeText() + ")");
		}
	}

	/**
	 * Markers that would fall outside the claim in a trial recompute at
	 * {@code newBaseRadius}.
	 */
	public List<Marker> markersOutsideAt(ServerLevel level, int newBaseRadius) {
		// The trial is a local value; this hall's area and radius are left unchanged.
		VillageArea trial = VillageArea.compute(level, getBlockPos(), newBaseRadius, yard,
				groundBuildings(), markers(MarkerType.FARM), markers(MarkerType.LUMBER), area);
		List<Marker> out = new ArrayList<>();
		for (Marker m : markers) {
			// Markers with their own placement reach are not checked.
			if (m.type().placementReach() > 0) continue;
			if (!trial.claimable(m.pos(), placementTolerance)) out.add(m);
		}
		return out;
	}

	/** The founder's way out of legacy bounds: a fresh central 16-square. */
	public void shrinkToDefault(ServerLevel level) {
		// setBaseRadius also clears legacyBounds and recomputes the area before the log line reads
		// its size.
		setBaseRadius(VillageArea.BASE_RADIUS);
		EventLog.write("village " + getBlockPos().toShortString(),
				"town square shrunk to 16 blocks; village is now " + area.sizeText());
	}

	/** Empty until the village is named. */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name.strip();
		setChanged();
	}

	public String getFounder() {
		return founder;
	}

	public void setFounder(String founder) {
		this.founder = founder;
		setChanged();
	}

	/** For prose: the named village, or its position while it has no name. */
	public String displayName() {
		return name.isEmpty() ? "the village at " + getBlockPos().toShortString() : name;
	}

	/** A held item that shows the village edge: profession tokens, markers and the Town Hall. */
	public static boolean showsEdge(ItemStack stack) {
		if (stack.isEmpty()) return false;
		if (stack.getItem() instanceof ProfessionTokenItem) return true;
		return stack.getItem() instanceof BlockItem item
				&& (item.getBlock() instanceof MarkerBlock || item.getBlock() instanceof TownHallBlock);
	}

	private void showEdges(ServerLevel level) {
		// A player gets edge particles only while within 24 blocks of the hull in X and Z and
		// within 56 blocks of the hall's floor in Y.
		VillageArea.Rect hull = area.hull().grow(EDGE_VIEW_RANGE);
		for (ServerPlayer player : level.players()) {
			if (!showsEdge(player.getMainHandItem()) && !showsEdge(player.getOffhandItem())) continue;
			BlockPos p = player.blockPosition();
			if (!hull.contains(p.getX(), p.getZ())) continue;
			if (Math.abs(p.getY() - getBlockPos().getY()) > 56) continue;
			int sent = 0;
			// Scans the 49 by 49 columns around the player and stops once 200 particles have gone
			// to that player.
			for (int x = p.getX() - EDGE_VIEW_RANGE; x <= p.getX() + EDGE_VIEW_RANGE && sent < EDGE_PARTICLE_CAP; x++) {
				for (int z = p.getZ() - EDGE_VIEW_RANGE; z <= p.getZ() + EDGE_VIEW_RANGE && sent < EDGE_PARTICLE_CAP; z++) {
					if (!area.isBoundary(x, z) || !level.hasChunkAt(x, z)) continue;
					// One block above the surface, so the dust floats over the ground block.
					int y = VillageArea.surfaceY(level, x, z) + 1;
					if (Math.abs(y - getBlockPos().getY()) > VERTICAL_RADIUS) continue;
					DustParticleOptions dust = new DustParticleOptions(area.isRoadOnly(x, z) ? ROAD_EDGE_COLOUR : EDGE_COLOUR, 1.0F);
					// Sent to this player only, so each player sees the edge near their own
					// position.
					level.sendParticles(player, dust, false, true, x + 0.5, y + 0.3, z + 0.5, 1, 0.0, 0.0, 0.0, 0.0);
					sent++;
				}
			}
		}
	}

	/**
	 * Returns the backing list, not a copy.
	 */
	public List<Marker> getMarkers() {
		return markers;
	}

	public List<BlockPos> markers(MarkerType type) {
		List<BlockPos> out = new ArrayList<>();
		for (Marker m : markers) {
			if (m.type() == type) out.add(m.pos());
		}
		return out;
	}

	/** Replaces any marker already at the same position. Caller must verify the position is in the area. */
	public void addMarker(MarkerType type, BlockPos pos) {
		BlockPos p = pos.immutable();
		// Removing first keeps at most one marker per position. The stored position is immutable,
		// so later equality checks keep working.
		markers.removeIf(m -> m.pos().equals(p));
		markers.add(new Marker(type, p));
		setChanged();
		recomputeArea();
	}

	/** Returns whether anything was removed (the marker block may already be gone). */
	public boolean removeMarker(BlockPos pos) {
		boolean removed = markers.removeIf(m -> m.pos().equals(pos));
		if (removed) {
			setChanged();
			recomputeArea();
		}
		return removed;
	}

	public List<Building> getBuildings() {
		return buildings;
	}

	public List<Building> homes() {
		List<Building> out = new ArrayList<>();
		for (Building b : buildings) if (b.type() == MarkerType.HOME) out.add(b);
		return out;
	}

	public List<Building> storageRooms() {
		List<Building> out = new ArrayList<>();
		for (Building b : buildings) if (b.type() == MarkerType.STORAGE) out.add(b);
		return out;
	}

	public boolean hasHomes() {
		return !homes().isEmpty();
	}

	/** The registered building behind a marker block, whatever its health. */
	@Nullable
	public Building buildingAt(BlockPos marker) {
		for (Building b : buildings) if (b.marker().equals(marker)) return b;
		return null;
	}

	/** The Home whose claimed beds include this head, or null. */
	@Nullable
	public Building homeOf(BlockPos bedHead) {
		for (Building b : homes()) if (b.hasBed(bedHead)) return b;
		return null;
	}

	/** The message of the last scan of a marker, or null if it was never scanned. */
	@Nullable
	public String lastScanMessage(BlockPos marker) {
		return lastScanMessages.get(marker);
	}

	private final Map<BlockPos, String> lastScanMessages = new HashMap<>();

	/**
	 * Scan a marker place and register its building (or record why not).
	 * Re-running the same place refreshes the entry and keeps its number.
	 */
	public BuildingScanner.Result registerBuilding(ServerLevel level, BlockPos marker, MarkerType type) {
		// A re-registered marker keeps its number. A new marker takes one more than the highest
		// number of its type, so gaps are not reused: with 1 and 3 in use the next is 4.
		Building existing = buildingAt(marker);
		int number = existing != null ? existing.number() : nextNumber(type);
		BuildingScanner.Result result = type.scan(level, marker, number);
		if (result.ok()) {
			Building fresh = result.building();
			// One marker per room: refuse a second marker drawn into a claimed interior.
			// Trade depots are exempt on either side.
			for (Building other : buildings) {
				// The marker's own entry and broken buildings are skipped, so the interior of a
				// broken room can be claimed by another marker.
				if (other.marker().equals(marker) || !other.isOk()) continue;
				if (other.type() == MarkerType.TRADE || fresh.type() == MarkerType.TRADE) continue;
				if (other.interior().intersects(fresh.interior())) {
					String msg = "This room is already " + other.displayName()
							+ " (marker at " + other.marker().toShortString()
							+ "); one marker per room.";
					lastScanMessages.put(marker.immutable(), msg);
					// Returns before any change, so an existing entry under this marker keeps its
					// previous state.
					return new BuildingScanner.Result(null, msg);
				}
			}
			if (existing != null) {
				// The existing entry is replaced at its own index, so list order and building
				// number are kept.
				buildings.set(buildings.indexOf(existing), existing.refreshedFrom(fresh));
			} else {
				buildings.add(fresh);
				EventLog.write("village " + getBlockPos().toShortString(),
						fresh.displayName() + " recognised at " + marker.toShortString()
								+ " (" + fresh.sizeText() + ", " + fresh.contentsText() + ")");
			}
			recountBeds(level);
			setChanged();
			recomputeAreaNow(level);
		} else if (existing != null) {
			// A known building that now fails the scan: demote it to BROKEN, stop counting it.
			// A building that stays broken keeps its original break time.
			Building updated = existing.state() == Building.State.BROKEN
					? (existing.reason().equals(result.message()) ? existing
							: existing.broken(result.message(), existing.brokenSince()))
					: existing.broken(result.message(), level.getGameTime());
			buildings.set(buildings.indexOf(existing), updated);
			recountBeds(level);
			setChanged();
			recomputeAreaNow(level);
		}
		// Recorded for every scan, including markers that were never registered, so
		// lastScanMessage can explain a failed first scan.
		lastScanMessages.put(marker.immutable(), result.message());
		return result;
	}

	/** Called when a building marker block is broken. */
	public boolean removeBuilding(BlockPos marker) {
		Building b = buildingAt(marker);
		if (b == null) return false;
		buildings.remove(b);
		lastScanMessages.remove(marker);
		EventLog.write("village " + getBlockPos().toShortString(), b.displayName() + " removed (marker gone)");
		setChanged();
		recomputeArea();
		return true;
	}

	private int nextNumber(MarkerType type) {
		int max = 0;
		for (Building b : buildings) if (b.type() == type) max = Math.max(max, b.number());
		return max + 1;
	}

	/**
	 * Fresh rescan of every registered building, bypassing the census
	 * round-robin, followed by a bed recount.
	 */
	public void revalidateNow(ServerLevel level) {
		// From the end, so a building dropped by revalidate does not shift the ones still to come.
		for (int i = buildings.size() - 1; i >= 0; i--) revalidate(level, i, false);
		recountBeds(level);
	}

	/**
	 * Re-scan one building and update its health. When asked, announces
	 * a building becoming whole or broken.
	 */
	private void revalidate(ServerLevel level, int index, boolean announce) {
		Building b = buildings.get(index);
		if (!level.isLoaded(b.marker())) return; // chunk unloaded: not evidence either way
		// A marker block replaced by a marker of a different type counts as gone. The entry is
		// dropped rather than demoted.
		if (!(level.getBlockState(b.marker()).getBlock() instanceof MarkerBlock mb) || mb.getType() != b.type()) {
			buildings.remove(index);
			EventLog.write("village " + getBlockPos().toShortString(), b.displayName() + " removed (marker gone)");
			setChanged();
			recomputeAreaNow(level);
			return;
		}
		BuildingScanner.Result result = b.type().scan(level, b.marker(), b.number());
		boolean shapeChanged = false;
		if (result.ok()) {
			if (!b.isOk()) {
				if (announce) announce(level, Component.literal(b.displayName() + " is whole again.")
						.withColor(0x55FF55), null);
				EventLog.write("village " + getBlockPos().toShortString(), b.displayName() + " is whole again");
				shapeChanged = true;
			}
			// Only a change of health or interior triggers an area recompute. A refresh with the
			// same shape does not.
			shapeChanged |= !b.interior().equals(result.building().interior());
			buildings.set(index, b.refreshedFrom(result.building()));
		} else if (b.isOk()) {
			buildings.set(index, b.broken(result.message(), level.getGameTime()));
			if (announce) announce(level, Component.literal(b.displayName()
					+ " is no longer whole: " + result.message()
					+ " It stops counting until fixed.").withColor(0xFF5555), null);
			EventLog.write("village " + getBlockPos().toShortString(), b.displayName() + " BROKEN: " + result.message());
			shapeChanged = true;
		} else if (!b.reason().equals(result.message())) {
			// Still broken, but a different leak: log the change, no chat spam.
			buildings.set(index, b.broken(result.message(), b.brokenSince()));
			EventLog.write("village " + getBlockPos().toShortString(), b.displayName() + " still BROKEN, new leak: " + result.message());
		}
		lastScanMessages.put(b.marker(), result.message());
		setChanged();
		if (shapeChanged) recomputeAreaNow(level);
	}

	/**
	 * True if this bed is where a settler may claim to sleep: not a player
	 * bed, and inside the town area. Villages with at least one Home narrow
	 * this further: the bed must be claimed by an OK building that houses
	 * settlers ({@link Building#hasBed}).
	 */
	public boolean isSettlerBed(BlockPos head) {
		// Player beds are excluded before any other rule applies.
		if (playerBeds.contains(head)) return false;
		// Before the first Home exists, any bed inside the area qualifies.
		if (!hasHomes()) return contains(head);
		for (Building b : buildings) {
			if (b.type().housesSettlers() && b.isOk() && b.hasBed(head)) return true;
		}
		return false;
	}

	/** The OK building claiming this bed, or null. */
	@Nullable
	public Building buildingWithBed(BlockPos head) {
		for (Building b : buildings) {
			if (b.isOk() && b.hasBed(head)) return b;
		}
		return null;
	}

	/** The buildings whose types count as village ground for the area computation. */
	private List<Building> groundBuildings() {
		List<Building> out = new ArrayList<>();
		for (Building b : buildings) if (b.type().countsAsVillageGround()) out.add(b);
		return out;
	}

	/**
	 * Without Homes, every home POI in the area counts except player beds; with
	 * Homes, only beds inside OK housing buildings count.
	 */
	private void recountBeds(ServerLevel level) {
		if (!hasHomes()) {
			List<BlockPos> found = new ArrayList<>();
			for (PoiRecord r : level.getPoiManager()
					.getInSquare(h -> h.is(PoiTypes.HOME), getBlockPos(), getRadius(), PoiManager.Occupancy.ANY)
					.toList()) {
				if (playerBeds.contains(r.getPos()) || !contains(r.getPos())) continue;
				found.add(r.getPos());
			}
			beds = found.size();
			int guard = 0;
			for (BlockPos p : found) {
				if (BarracksRule.isBarracksBed(this, p)) guard++;
			}
			guardBeds = guard;
		} else {
			int n = 0, guard = 0;
			for (Building b : buildings) {
				if (!b.type().housesSettlers() || !b.isOk()) continue;
				int cap = b.capacity(playerBeds);
				n += cap;
				if (b.type() == MarkerType.GUARD) guard += cap;
			}
			beds = n;
			guardBeds = guard;
		}
		// Guard beds are part of beds, so civilian beds are the rest: 6 beds with 2 for guards
		// leave 4.
		civilianBeds = beds - guardBeds;
	}

	/** Remember a bed the player claimed; settlers will not use it. */
	public boolean markPlayerBed(BlockPos pos) {
		// Stored immutable so the position used as a set key cannot change.
		boolean added = playerBeds.add(pos.immutable());
		if (added) setChanged();
		return added;
	}

	/**
	 * Claim a bed for one specific player and evict every settler who was
	 * sleeping in it. Returns true if anyone was evicted.
	 */
	public boolean reserveBedForPlayer(ServerLevel level, BlockPos head, String playerName) {
		if (markPlayerBed(head)) {
			EventLog.write("village " + getBlockPos().toShortString(),
					playerName + " now owns the bed at " + head.toShortString());
		}
		boolean evicted = false;
		// Only settlers inside the area are checked. A settler elsewhere keeps its bed position.
		for (SettlerEntity settler : settlers(level)) {
			if (head.equals(settler.getBedPos())) {
				settler.abandonBed("it belongs to " + playerName);
				evicted = true;
			}
		}
		return evicted;
	}

	public boolean isPlayerBed(BlockPos pos) {
		return playerBeds.contains(pos);
	}

	public int getBeds() {
		return beds;
	}

	/** Beds create capacity, but the cap never falls below two. */
	public int maxPopulation() {
		// Zero or one bed still allows two settlers.
		return Math.max(2, beds);
	}

	public int getPopulation() {
		return population;
	}

	/**
	 * Settlers currently inside the area; unlike {@link #getPopulation()},
	 * this leaves out those away on expeditions.
	 */
	public int getPresentPopulation() {
		return presentPopulation;
	}

	public int getAverageHappiness() {
		return averageHappiness;
	}

	public boolean isRaidActive() {
		return raidActive;
	}

	public int getRaidsWon() {
		return raidsWon;
	}

	/** The Necromancer of the current raid, or null if none. */
	@Nullable
	public UUID getNecromancerId() {
		return necromancerId;
	}

	/** Test hook: shorten the disengage grace so GameTests don't have to wait it out. */
	public void setRaidGraceTicks(int ticks) {
		this.raidGraceTicks = ticks;
	}

	/** Non-visitor settlers currently inside this village's area. */
	public List<SettlerEntity> settlers(ServerLevel level) {
		// The hull box narrows the entity search, and contains() then keeps only settlers in the
		// real area.
		return level.getEntitiesOfClass(SettlerEntity.class, area(),
				s -> s.getProfession() != Profession.VISITOR && contains(s.blockPosition()));
	}

	public static void serverTick(Level level, BlockPos pos, BlockState state, TownHallBlockEntity hall) {
		if (!(level instanceof ServerLevel serverLevel)) return;
		VillageRegistry.register(serverLevel, pos);

		hall.tickCounter++;
		// areaDirty is set on load and by recompute requests made without a server level, so the
		// first server tick after either does the full compute. Otherwise the area is recomputed
		// every 600 ticks.
		if (hall.areaDirty || hall.tickCounter % AREA_INTERVAL == 0) {
			hall.recomputeAreaNow(serverLevel);
		}
		if (hall.tickCounter % EDGE_PARTICLE_INTERVAL == 0) hall.showEdges(serverLevel);

		// Everything below runs once per census, every 100 ticks.
		if (hall.tickCounter % CENSUS_INTERVAL != 0) return;

		// The flag is set only when some player inside the area received the notice. The flag is
		// saved, so the notice is shown once per village.
		if (hall.legacyBounds && !hall.legacyNoticeSent) {
			Component notice = Component.literal("Village bounds have changed: " + hall.displayName()
					+ " keeps its old " + hall.baseRadius + "-block square until the founder runs /dordera shrink.")
					.withColor(0xAAAAAA);
			boolean told = false;
			for (ServerPlayer player : serverLevel.players()) {
				if (hall.contains(player.blockPosition())) {
					player.sendSystemMessage(notice);
					told = true;
				}
			}
			if (told) {
				hall.legacyNoticeSent = true;
				hall.setChanged();
			}
		}

		// Drop markers whose block is gone. Unloaded chunks are skipped: an
		// unloaded block is not evidence of anything, and this pass runs again
		// once the chunk is loaded.
		boolean changed = hall.markers.removeIf(m ->
				serverLevel.isLoaded(m.pos())
						&& !(serverLevel.getBlockState(m.pos()).getBlock() instanceof MarkerBlock mb
								&& mb.getType() == m.type()));
		if (changed) hall.setChanged();

		// Forget player beds that are no longer beds.
		if (hall.playerBeds.removeIf(b -> serverLevel.isLoaded(b) // no evidence from unloaded chunks
				&& !(serverLevel.getBlockState(b).getBlock() instanceof BedBlock))) {
			hall.setChanged();
		}

		List<SettlerEntity> settlers = hall.settlers(serverLevel);
		hall.population = settlers.size();
		// presentPopulation stays at the settlers inside the area; population gets expedition
		// members added below.
		hall.presentPopulation = settlers.size();
		hall.professionCounts.clear();
		int total = 0;
		for (SettlerEntity s : settlers) {
			total += s.getHappiness();
			hall.professionCounts.merge(s.getProfession(), 1, Integer::sum);
		}
		// Settlers away on expeditions still count toward the population, as explorers.
		HallDirectory dir = HallDirectory.peek(serverLevel);
		HallDirectory.Entry entry = dir == null ? null : dir.find(pos);
		int away = entry == null ? 0 : entry.expeditions().size();
		hall.population += away;
		// Expedition members are counted under EXPLORER in the job counts.
		if (away > 0) hall.professionCounts.merge(Profession.EXPLORER, away, Integer::sum);
		// The average covers only settlers present and uses integer division: happiness of 70, 75
		// and 81 gives 75.
		hall.averageHappiness = settlers.isEmpty() ? 0 : total / settlers.size();

		// A player's respawn bed inside the village is reserved for that player.
		for (ServerPlayer player : serverLevel.players()) {
			ServerPlayer.RespawnConfig respawn = player.getRespawnConfig();
			if (respawn == null) continue;
			BlockPos spawn = respawn.respawnData().pos();
			if (spawn == null) continue;
			// A respawn point is reserved only if it is in this dimension, inside the area, loaded
			// and still a bed. The reservation repeats every census.
			if (!respawn.respawnData().dimension().equals(serverLevel.dimension())
					|| !hall.contains(spawn) || !serverLevel.isLoaded(spawn)) continue;
			if (serverLevel.getBlockState(spawn).getBlock() instanceof BedBlock) {
				hall.reserveBedForPlayer(serverLevel, spawn, player.getGameProfile().name());
			}
		}

		// Re-scan one registered building per census.
		if (!hall.buildings.isEmpty()) {
			// Wrapped each census because buildings may have been removed since the index was last
			// advanced.
			hall.revalidateIndex %= hall.buildings.size();
			hall.revalidate(serverLevel, hall.revalidateIndex, true);
			hall.revalidateIndex++;
		}

		// Runs after the revalidation, so a building that just broke or healed is counted
		// correctly in this census.
		hall.recountBeds(serverLevel);

		Features.onCensus(serverLevel, hall);

		// Periodic village log line (every ~60 s).
		if (hall.tickCounter % 1200 == 0 && hall.population > 0) {
			EventLog.write("village " + pos.toShortString(), hall.population + " settlers (cap " + hall.maxPopulation()
					+ "), happiness " + hall.averageHappiness + "%, beds " + hall.beds
					+ " (+" + hall.playerBeds.size() + " player beds), markers storage "
					+ hall.markers(MarkerType.STORAGE).size() + " farm " + hall.markers(MarkerType.FARM).size()
					+ " lumber " + hall.markers(MarkerType.LUMBER).size()
					+ (hall.raidActive ? ", RAID IN PROGRESS" : ""));
		}

		// Spawn one new settler once the growth timer is up and the village may grow.
		hall.growthTimer += CENSUS_INTERVAL;
		// The timer adds 100 per census and resets only when growth happens. Once it reaches 3600,
		// growth fires at the first census where mayGrow holds. It is reset before the spawn, so a
		// failed spawn waits another full interval.
		if (hall.growthTimer >= GROWTH_INTERVAL && hall.mayGrow()) {
			hall.growthTimer = 0;
			hall.trySpawnSettler(serverLevel);
		}
		hall.tickRaids(serverLevel);
	}

	/**
	 * Once per night, roll whether the dead rise. The chance grows with the
	 * population and no raid is rolled below three settlers.
	 */
	private void tickRaids(ServerLevel level) {
		// Whole days on the overworld clock. Together with lastRaidCheckDay this limits the roll
		// to once per day, on the first census that falls at night.
		long day = level.getOverworldClockTime() / DAY_TICKS;
		boolean night = SettlerEntity.isNight(level);

		// While a raid is active nothing is rolled or counted down.
		if (raidActive) {
			Entity e = necromancerId == null ? null : level.getEntity(necromancerId);
			if (e instanceof NecromancerEntity necro && necro.isAlive()) {
				// Any census that finds it alive resets the count, so only an unbroken absence
				// ends the raid.
				raidMissingTicks = 0;
			} else {
				// Missing, not dead: count until the grace runs out.
				raidMissingTicks += CENSUS_INTERVAL;
				// With the default grace of 3600 ticks, the raid is called off after 36 censuses
				// in a row without a live Necromancer, about three minutes.
				if (raidMissingTicks >= raidGraceTicks) {
					EventLog.write("village " + getBlockPos().toShortString(), "raid called off: the Necromancer has "
							+ "been missing for " + (raidMissingTicks / 20) + " s (it still counts if it turns up and dies)");
					raidActive = false;
					// The id is kept so that a later death of this Necromancer still counts as a
					// win in onNecromancerDied.
					lostNecromancerId = necromancerId;
					necromancerId = null;
					raidMissingTicks = 0;
					setChanged();
				}
			}
			return;
		}

		// tickRaids runs once per census, so the countdown drops by 100 per call and the raid
		// starts on the first call where it goes negative. A countdown of 250 starts the raid on
		// the third call.
		if (raidCountdown >= 0) {
			raidCountdown -= CENSUS_INTERVAL;
			if (raidCountdown < 0) startRaid(level);
			return;
		}

		// The day is recorded before the population check, so a village too small to raid still
		// uses up that night's roll.
		if (!night || day == lastRaidCheckDay) return;
		lastRaidCheckDay = day;
		setChanged();

		if (population < RAID_MIN_POPULATION) return;
		// The chance rises 5 percent per settler from a 10 percent base and caps at one half: 3
		// settlers give 0.25, and 8 or more give 0.5.
		double chance = Math.min(0.5, 0.1 + 0.05 * population);
		double roll = level.getRandom().nextDouble();
		if (roll < chance) {
			raidCountdown = level.getRandom().nextInt(2400); // arrival within ~2 minutes
			EventLog.write("village " + getBlockPos().toShortString(), "the dead will rise tonight (chance "
					+ (int) (chance * 100) + "%, in " + (raidCountdown / 20) + " s)");
		} else {
			EventLog.write("village " + getBlockPos().toShortString(), "quiet night (raid chance was "
					+ (int) (chance * 100) + "%)");
		}
	}

	/** Summon the Necromancer somewhere on the area's boundary. Returns null if no spot was found. */
	@Nullable
	public NecromancerEntity startRaid(ServerLevel level) {
		// Cleared first so every exit ends the pending countdown, including no spot found and a
		// failed create. The next roll then waits for the next night.
		raidCountdown = -1;

		BlockPos hall = getBlockPos();
		// Try up to 64 random boundary columns (partial shuffle) until one is
		// loaded and its surface is within the vertical band.
		LongList boundary = area.boundaryColumns();
		// An area with no boundary falls back to the hall's own column, so the loop always has at
		// least one try.
		if (boundary.isEmpty()) boundary.add(VillageArea.pack(hall.getX(), hall.getZ()));
		// At most 64 columns are tried; a boundary of 5 columns gets 5 tries.
		int tries = Math.min(boundary.size(), 64);
		for (int attempt = 0; attempt < tries; attempt++) {
			// Partial Fisher-Yates shuffle: each attempt picks uniformly among the columns not yet
			// tried and swaps it into slot attempt, so no column is tried twice. With 10 columns,
			// attempt 0 picks from slots 0 to 9 and attempt 1 from slots 1 to 9.
			int pick = attempt + level.getRandom().nextInt(boundary.size() - attempt);
			long chosen = boundary.getLong(pick);
			boundary.set(pick, boundary.getLong(attempt));
			boundary.set(attempt, chosen);
			int x = VillageArea.unpackX(chosen);
			int z = VillageArea.unpackZ(chosen);
			if (!level.hasChunkAt(x, z)) continue;
			int y = VillageArea.surfaceY(level, x, z) + 1;
			BlockPos spawn = new BlockPos(x, y, z);
			// A column whose surface is more than VERTICAL_RADIUS above or below the hall is
			// skipped, like a column in an unloaded chunk.
			if (Math.abs(y - hall.getY()) > VERTICAL_RADIUS) continue;
			NecromancerEntity necro = ModEntities.NECROMANCER.create(level, EntitySpawnReason.EVENT);
			if (necro == null) return null;
			necro.snapTo(x + 0.5, y, z + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
			necro.setRaidTarget(hall);
			level.addFreshEntity(necro);

			// The raid is registered only after the entity is added to the level, so necromancerId
			// names a spawned entity.
			beginRaidWith(necro);
			announce(level, Component.literal("The dead stir... a Necromancer marches on your village!")
					.withColor(0xAA55FF), SoundEvents.EVOKER_PREPARE_SUMMON);
			EventLog.write("village " + hall.toShortString(), "RAID: Necromancer spawned at " + spawn.toShortString());
			return necro;
		}
		EventLog.write("village " + hall.toShortString(), "raid could not find a spawn spot at the village edge");
		return null;
	}

	/** Make `necro` (already spawned) this village's active raid. */
	public void beginRaidWith(NecromancerEntity necro) {
		this.raidActive = true;
		this.necromancerId = necro.getUUID();
		this.raidMissingTicks = 0;
		setChanged();
		if (this.level instanceof ServerLevel serverLevel) Features.onRaidStarted(serverLevel, this, necro);
	}

	/** A Necromancer died: if it was this village's raid, that's a victory for the town. */
	public void onNecromancerDied(ServerLevel level, NecromancerEntity necro) {
		// A death counts as current only while a raid is active and the id matches that raid's
		// Necromancer.
		boolean current = raidActive && necro.getUUID().equals(necromancerId);
		// The Necromancer of a raid that was already called off still counts.
		boolean returned = !current && necro.getUUID().equals(lostNecromancerId);
		if (!(current || returned)) {
			EventLog.write("village " + getBlockPos().toShortString(),
					"a stray Necromancer died nearby (not this village's raid)");
			return;
		}
		if (current) {
			raidActive = false;
			necromancerId = null;
		}
		// Cleared on either path, so a called-off Necromancer can be counted only once.
		lostNecromancerId = null;
		raidMissingTicks = 0;
		raidsWon++;
		for (SettlerEntity s : settlers(level)) {
			s.setHappiness(s.getHappiness() + 15);
		}
		announce(level, Component.literal("The Necromancer has fallen! The village celebrates.")
				.withColor(0x55FF55), SoundEvents.PLAYER_LEVELUP);
		EventLog.write("village " + getBlockPos().toShortString(), "RAID WON (" + raidsWon + " so far)");
		setChanged();
	}

	private void announce(ServerLevel level, Component message, @Nullable SoundEvent sound) {
		BlockPos hall = getBlockPos();
		for (ServerPlayer player : level.players()) {
			// Squared distance in three dimensions from the hall block. With a hull half-extent of
			// 30 the reach is 70 blocks, compared as 4900.
			if (player.blockPosition().distSqr(hall) <= (getRadius() + 40) * (getRadius() + 40)) {
				player.sendSystemMessage(message);
				if (sound != null) {
					level.playSound(null, player.blockPosition(), sound, SoundSource.HOSTILE, 1.0F, 0.8F);
				}
			}
		}
	}

	/** Growth can never exceed what you've built for: beds. */
	public boolean mayGrow() {
		// Residential capacity: civilians vs civilian beds.
		int civilians = population - professionCounts.getOrDefault(Profession.GUARD, 0);
		// Needs at least one settler, so an empty village never grows on its own. Population
		// includes settlers away on expeditions. Example: population 5 with 1 guard and 3 civilian
		// beds gives 4 civilians, which is not below 3, so there is no growth.
		return population > 0 && population < maxPopulation()
				&& averageHappiness >= GROWTH_HAPPINESS && !raidActive
				&& civilians < Math.max(2, civilianBeds);
	}

	/**
	 * Spawn one new settler on solid ground next to the Town Hall, bonded to this village.
	 * Returns whether a settler was spawned.
	 */
	public boolean trySpawnSettler(ServerLevel level) {
		BlockPos base = getBlockPos();
		for (int attempt = 0; attempt < 12; attempt++) {
			// Offsets run from -3 to 3 on each axis at the hall's height, leaving out the hall's
			// own column. That gives 48 possible spots, tried at random up to 12 times.
			int dx = level.getRandom().nextInt(7) - 3;
			int dz = level.getRandom().nextInt(7) - 3;
			if (dx == 0 && dz == 0) continue;
			BlockPos p = base.offset(dx, 0, dz);
			// Needs two air blocks for the settler to stand in and a solid block below it.
			if (level.getBlockState(p).isAir() && level.getBlockState(p.above()).isAir()
					&& level.getBlockState(p.below()).isSolid()) {
				SettlerEntity settler = ModEntities.SETTLER.create(level, EntitySpawnReason.MOB_SUMMONED);
				if (settler == null) return false;
				settler.snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
				settler.setHomeTownHall(base);
				level.addFreshEntity(settler);
				EventLog.write("village " + base.toShortString(), "GREW: a new settler arrived at " + p.toShortString());
				announce(level, Component.literal("A new settler has arrived in your village.")
						.withColor(0x55FF55), SoundEvents.VILLAGER_CELEBRATE);
				return true;
			}
		}
		EventLog.write("village " + base.toShortString(), "wanted to grow but found no solid ground beside the Town Hall");
		return false;
	}

	/** Status readout lines for this village. */
	public List<Component> report(ServerLevel level) {
		List<Component> lines = new ArrayList<>();
		int okBuildings = 0;
		for (Building b : buildings) if (b.isOk()) okBuildings++;
		lines.add(Component.literal(displayName() + ": " + area.sizeText()
				+ ", " + okBuildings + (okBuildings == 1 ? " building, " : " buildings, ")
				+ area.roadCount() + " road blocks, " + population + (population == 1 ? " settler" : " settlers")
				+ "   (Town Hall at " + getBlockPos().toShortString() + ")").withColor(0xFFAA00));
		if (area.isRoadCutOff()) {
			lines.add(Component.literal("Road cut off at 4096 blocks: the rest does not count.").withColor(0xFF5555));
		}
		if (legacyBounds) {
			lines.add(Component.literal("This village still uses its old " + baseRadius
					+ "-block square. The founder can run /dordera shrink to switch to buildings and roads.")
					.withColor(0xAAAAAA));
		}
		lines.add(Component.literal("Settlers: " + population + " / " + maxPopulation()
				+ "   Settler beds: " + beds
				+ (guardBeds > 0 ? " (" + guardBeds + " for guards only)" : "")
				+ (playerBeds.isEmpty() ? "" : " (+" + playerBeds.size() + " yours)")
				+ "   Happiness: " + averageHappiness + "%"));

		if (!hasHomes()) {
			lines.add(Component.literal("Any bed in town counts until you build your first Home (a closed room"
					+ " with beds, a door and a Home Marker).").withColor(0xAAAAAA));
		} else {
			int ok = 0, broken = 0;
			for (Building b : homes()) { if (b.isOk()) ok++; else broken++; }
			lines.add(Component.literal("Homes: " + ok + (broken > 0 ? " (+" + broken + " broken, not counting)" : "")
					+ "   Only beds inside Homes and Barracks count.")
					.withColor(broken > 0 ? 0xFF5555 : 0xAAAAAA));
		}

		StringBuilder jobs = new StringBuilder("Jobs: ");
		// EnumMap iterates in Profession declaration order, so the jobs are always listed in the
		// same order.
		for (var e : professionCounts.entrySet()) jobs.append(e.getKey().displayName()).append(" x").append(e.getValue()).append("  ");
		lines.add(Component.literal(jobs.toString().trim()));

		List<String> markerCounts = new ArrayList<>();
		for (MarkerType t : MarkerType.values()) {
			if (!markers(t).isEmpty()) markerCounts.add(t.getSerializedName() + " " + markers(t).size());
		}
		lines.add(Component.literal("Markers: " + (markerCounts.isEmpty() ? "none yet" : String.join(", ", markerCounts))));
		for (Building room : storageRooms()) {
			if (room.isOk()) {
				lines.add(Component.literal(StorageRooms.summary(level, room)).withColor(0xAAAAAA));
			} else {
				lines.add(Component.literal(room.displayName() + ": BROKEN, " + room.reason()
						+ " Settlers fall back to chests near the marker.").withColor(0xFF5555));
			}
		}
		lines.addAll(Features.reportLines(level, this));
		lines.add(Component.literal("Raids repelled: " + raidsWon + (raidActive ? "   RAID IN PROGRESS" : ""))
				.withColor(raidActive ? 0xFF5555 : 0xAAAAAA));
		if (population == 0) {
			lines.add(Component.literal("No settlers yet: use a Settler Spawn Egg near the hall.").withColor(0xAAAAAA));
		} else if (markers(MarkerType.STORAGE).isEmpty()) {
			lines.add(Component.literal("Tip: place a Storage Marker beside a chest with food, or your settlers will go hungry.")
					.withColor(0xFF5555));
		}
		return lines;
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		output.putInt("growth_timer", growthTimer);
		output.putInt("base_radius", baseRadius);
		output.putInt("yard", yard);
		output.putInt("placement_tolerance", placementTolerance);
		output.putBoolean("legacy_bounds", legacyBounds);
		output.putBoolean("legacy_notice_sent", legacyNoticeSent);
		output.putString("name", name);
		output.putString("founder", founder);
		area.save(output.child("area"));
		output.putBoolean("raid_active", raidActive);
		output.putInt("raid_countdown", raidCountdown);
		output.putInt("raid_missing", raidMissingTicks);
		output.putLong("last_raid_check_day", lastRaidCheckDay);
		output.putInt("raids_won", raidsWon);
		if (necromancerId != null) output.putString("necromancer", necromancerId.toString());
		if (lostNecromancerId != null) output.putString("lost_necromancer", lostNecromancerId.toString());
		ValueOutput.ValueOutputList list = output.childrenList("markers");
		for (Marker m : markers) {
			ValueOutput child = list.addChild();
			child.putString("type", m.type().getSerializedName());
			child.putInt("x", m.pos().getX());
			child.putInt("y", m.pos().getY());
			child.putInt("z", m.pos().getZ());
		}
		ValueOutput.ValueOutputList buildingsOut = output.childrenList("buildings");
		for (Building b : buildings) b.save(buildingsOut.addChild());
		ValueOutput.ValueOutputList bedsOut = output.childrenList("player_beds");
		for (BlockPos b : playerBeds) {
			ValueOutput child = bedsOut.addChild();
			child.putInt("x", b.getX());
			child.putInt("y", b.getY());
			child.putInt("z", b.getZ());
		}
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		growthTimer = input.getIntOr("growth_timer", 0);
		// Saves with base_radius use the current format. Saves with only radius are older and keep
		// legacy bounds. Saves with neither start at the default of 16.
		if (input.getInt("base_radius").isPresent()) {
			baseRadius = Math.max(0, input.getIntOr("base_radius", VillageArea.BASE_RADIUS));
			legacyBounds = input.getBooleanOr("legacy_bounds", false);
		} else if (input.getInt("radius").isPresent()) {
			// Older saves stored a radius; their villages keep the square.
			baseRadius = Math.max(0, input.getIntOr("radius", RADIUS));
			legacyBounds = true;
		} else {
			baseRadius = VillageArea.BASE_RADIUS;
			legacyBounds = false;
		}
		yard = input.getIntOr("yard", VillageArea.YARD);
		placementTolerance = input.getIntOr("placement_tolerance", VillageArea.PLACEMENT_TOLERANCE);
		legacyNoticeSent = input.getBooleanOr("legacy_notice_sent", false);
		name = input.getStringOr("name", "");
		founder = input.getStringOr("founder", "");
		// The saved area is used only until the next tick's recompute, since areaDirty is set
		// below.
		VillageArea saved = input.child("area").map(c -> VillageArea.load(c, getBlockPos())).orElse(null);
		area = saved != null ? saved : VillageArea.square(getBlockPos(), baseRadius);
		areaDirty = true; // recomputed on the next tick
		raidActive = input.getBooleanOr("raid_active", false);
		raidCountdown = input.getIntOr("raid_countdown", -1);
		raidMissingTicks = input.getIntOr("raid_missing", 0);
		lastRaidCheckDay = input.getLongOr("last_raid_check_day", -1);
		raidsWon = input.getIntOr("raids_won", 0);
		String necro = input.getStringOr("necromancer", "");
		try {
			// A malformed id loads as no Necromancer instead of failing the load.
			necromancerId = necro.isEmpty() ? null : UUID.fromString(necro);
		} catch (IllegalArgumentException e) {
			necromancerId = null;
		}
		String lost = input.getStringOr("lost_necromancer", "");
		try {
			lostNecromancerId = lost.isEmpty() ? null : UUID.fromString(lost);
		} catch (IllegalArgumentException e) {
			lostNecromancerId = null;
		}
		markers.clear();
		for (ValueInput child : input.childrenListOrEmpty("markers")) {
			// A missing type is read as "storage", and missing coordinates are read as 0.
			MarkerType type = MarkerType.byName(child.getStringOr("type", "storage"));
			BlockPos pos = new BlockPos(child.getIntOr("x", 0), child.getIntOr("y", 0), child.getIntOr("z", 0));
			markers.add(new Marker(type, pos));
		}
		buildings.clear();
		for (ValueInput child : input.childrenListOrEmpty("buildings")) {
			buildings.add(Building.load(child));
		}
		playerBeds.clear();
		for (ValueInput child : input.childrenListOrEmpty("player_beds")) {
			playerBeds.add(new BlockPos(child.getIntOr("x", 0), child.getIntOr("y", 0), child.getIntOr("z", 0)));
		}
	}
}
