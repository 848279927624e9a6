/*
 * Runs the player-controlled battle unit on top of BattleUnit. It gains levels from experience and
 * builds combat totals from base stats, item, skill and equipment bonuses and learned passive
 * percentages. It runs four active skills and two consumable slots whose cooldowns show as
 * pie-masked icons. Each update advances timers, skill effects, slot charging and regeneration,
 * then calls checkActionEnd, which chains attacks into finishers and combos; paint draws the unit
 * and its overlays. Skill definitions and the learned-skill list are static and shared, so
 * building a unit resets them, and save and load use the same field order.
 */
package unnamed;

import com.fenroto.client.DoMidlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Companion extends BattleUnit {
   /**
    * Written first by save and read first by load to pick the monster template.
    */
   static int templateIndex;
   public byte effectType;
   /**
    * Indexed by finisherTier, which loadEffectSprites picks from the weapon kind.
    */
   static final String[] finisherSheets = new String[]{"zwj_jdg", "zwj_ddg", "zwj_sc_dg"};
   /**
    * Skill id of the current cast; castSkill and applySkillEffect switch on it.
    */
   byte pendingSkillType;
   /**
    * Shared table loaded from /skill.tbd and indexed by skill id: ids below 4 are active skills, 4
    * to 9 are passives whose first option is read as a percent or chance, and record 10 feeds the
    * combo burn.
    */
   public static RecordData[] skillRecords;
   /**
    * Learned skill ids as Integers in learning order; an active id is given the quick slot at its
    * list position.
    */
   public static Vector learnedSkills;
   public byte[] chargeLevels;
   /**
    * Per skill slot, in updates: the slot is ready once charge reaches maxCharge.
    */
   public short[] maxCharge;
   public short[] charge;
   public static int[] slotTimers;
   Image skillSheet;
   Image itemSheet;
   int iconW;
   int iconH;
   int itemW;
   int itemH;
   /**
    * RGB pixel copies of the four skill icons, cut by buildSlotIcon and re-masked by drawPie every
    * update.
    */
   int[][] slotIcons;
   int[][] itemSlots;
   /**
    * Charge of the two consumable slots (quick slots 4 and 5), full at 20.
    */
   short[] itemCharge = new short[2];
   boolean[] slotReady = new boolean[6];
   /**
    * Cycles 0 to 20 while the matching slot is ready.
    */
   int[] slotPhase = new int[6];
   public int baseCooldown = 120;
   public int baseDamage = 100;
   public boolean scriptedCast;
   /**
    * Set when attack is pressed during action 4, so that action's end runs the finisher.
    */
   boolean finishAfterAction;
   /**
    * Updates since the last landed hit; a hit within 40 continues the combo.
    */
   public int comboTicks;
   public int comboCount;
   /**
    * Bonus arrays share one index order: 0 hp, 1 energy, 2 attack, 3 defense, 4 the dodge value
    * behind totalSkill, 5 crit.
    */
   int[] itemBonus = new int[6];
   int[] skillBonus = new int[6];
   int[] equipBonus = new int[6];
   int totalMaxHp;
   int totalMaxMp;
   int totalAttack;
   int totalDefense;
   /**
    * Dodge chance out of 10000, capped there by recalcStats and read by rollDodge.
    */
   int totalSkill;
   int totalCrit;
   /**
    * 0 to 2 from the weapon kind; the finisher action is 5 plus this.
    */
   byte finisherTier;
   /**
    * Slot 0 is the weapon and also drives on-hit effects and effect sprites.
    */
   public Equipment[] equipSlots = new Equipment[4];
   Image uiImage;
   /**
    * Overlays: 0 skill 0 buff, 1 skill 1 heal, 2 the pause after the combo, 3 the stage lengths of
    * skill 3, 4 reflect.
    */
   Animation[] actionSprites = new Animation[5];
   Animation bossAnim;
   Animation summonAnim;
   ItemBag bag;
   /**
    * Raised while a timed skill effect runs and lowered when that effect ends in update.
    */
   boolean busy;
   int shakeDuration;
   boolean shakeActive;
   int shakeTick;
   public byte moveSpeedBonus;
   int flashDuration;
   boolean flashing;
   int flashTick;
   public int regenTicks;
   public int regenAmount;
   static int[][] defaultPos;
   int[][] spawnPoints = new int[5][2];
   boolean summonActive;
   int summonDuration;
   int summonTick;
   boolean spinActive;
   /**
    * Stage limits and counters for skill 3, advanced one stage at a time by update.
    */
   int[] spinLimits = new int[5];
   int[] spinProgress = new int[5];
   boolean rebornPending;
   boolean[] learnedFlags = new boolean[6];
   public boolean pauseActive;
   public int pauseDuration;
   public int pauseTick;
   boolean reflecting;
   int reflectTick;
   int reflectDuration;
   Animation levelUpAnim;
   boolean levelUpActive;
   int levelUpTick;
   int levelUpDuration;
   /**
    * Unit of sort id 203 whose two aim markers paint draws around this unit; set by setTarget.
    */
   BattleUnit bossAttacker;
   /**
    * Indexed by degrees / 3 for 0 to 90 degrees, so the 31 entries cover one quadrant in 3-degree
    * steps; sinDeg folds every other angle onto it.
    */
   private final int[] sinTable = new int[]{
      0, 5236, 10453, 15643, 20791, 25882, 30902, 35837, 40674, 45400,
      50000, 54464, 58779, 62932, 66913, 70711, 74314, 77715, 80902, 83867,
      86603, 89101, 91355, 93358, 95106, 96593, 97815, 98769, 99452, 99863, 100000
   };
   /**
    * summonGrid[0] splits the skill 2 animation into equal wave periods.
    */
   private int[] summonGrid = new int[]{4, 4};
   private int summonPeriod;
   /**
    * Wave hits already dealt by skill 2 or 3, subtracted from the final blast.
    */
   private int summonWave;
   boolean critTriggered;
   /** Set to 1 by GameCanvas.startScene when a scene loads; nothing reads it. */
   int moveMode;

   /**
    * templateIndex is static, so creating any Companion changes the index that save writes for
    * all of them.
    */
   public Companion(int type) {
      templateIndex = type;
      this.baseMaxMp = 200;
      this.stage = 0;
      this.initStats();
      this.setTemplate(GameCanvas.monsterDefs[type]);
      this.reset();
   }

   /**
    * Puts the unit back at level 1 and reloads skill data, images and animations. It replaces the
    * static learnedSkills, skillRecords, slotTimers and defaultPos, so every unit sees the reset.
    */
   public void initStats() {
      this.level = 1;
      this.updateRequiredExp();
      this.comboCount = 1;
      int slots = 4;
      learnedSkills = new Vector(4);
      // Must come before the debug override and before any slot is set up, since both index
      // skillRecords.
      this.loadSkillDefs("/skill.tbd");
      this.chargeLevels = new byte[slots];
      this.maxCharge = new short[slots];
      this.charge = new short[slots];
      slotTimers = new int[6];
      if (this.uiImage == null) {
         this.uiImage = ImageUtil.loadImage("/pic/ui_0.p");
      }

      this.actionSprites[0] = Animation.load("/action/m_tyz.n", new Image[]{ImageUtil.loadImage("/action/m_tyz.p")});
      this.actionSprites[1] = Animation.load("/action/m_huifu.n", new Image[]{ImageUtil.loadImage("/action/m_huifu.p")});
      this.actionSprites[2] = Animation.load("/action/m_nu.n", new Image[]{ImageUtil.loadImage("/action/m_nu.p")});
      this.actionSprites[3] = Animation.load("/action/m_jysg.n", new Image[]{ImageUtil.loadImage("/action/m_jysg.p")});
      this.actionSprites[4] = Animation.load("/action/m_qkdny.n", new Image[]{ImageUtil.loadImage("/action/m_qkdny.p")});
      this.bossAnim = Animation.load("/action/mg08.n", new Image[]{ImageUtil.loadImage("/action/mg08.p")});
      this.summonAnim = Animation.load("/action/mg11.n", new Image[]{ImageUtil.loadImage("/action/mg11.p")});
      this.levelUpAnim = Animation.load("/action/shengji.n", new Image[]{ImageUtil.loadImage("/action/shengji.p")});
      this.skillSheet = ImageUtil.loadImage("/pic/skill_icon.p");
      this.itemSheet = ImageUtil.loadImage("/pic/shiwu.p");
      // buildSlotIcon cuts cells at multiples of these sizes along x.
      this.iconW = this.skillSheet.getHeight();
      this.iconH = this.skillSheet.getHeight();
      this.itemW = this.itemSheet.getHeight();
      this.itemH = this.itemSheet.getHeight();
      // Debug mode raises the power of skills 2 and 3.
      if (BattleUnit.debugMode) {
         skillRecords[2].power = 9999;
         skillRecords[3].power = 9999;
      }

      this.slotIcons = new int[4][];
      this.itemSlots = new int[2][];
      defaultPos = new int[5][2];
      defaultPos[0][0] = 60;
      defaultPos[0][1] = 80;
      defaultPos[1][0] = 180;
      defaultPos[1][1] = 80;
      defaultPos[2][0] = 120;
      defaultPos[2][1] = 160;
      defaultPos[3][0] = 60;
      defaultPos[3][1] = 240;
      defaultPos[4][0] = 180;
      defaultPos[4][1] = 240;
      this.bag = new ItemBag();

      for(int i = 0; i < 6; ++i) {
         this.itemBonus[i] = 0;
         this.skillBonus[i] = 0;
         this.equipBonus[i] = 0;
      }

      this.bossAttacker = null;
   }

   /**
    * Drops image and animation references so their memory can be reclaimed.
    */
   void releaseAssets() {
      this.bossAttacker = null;
      this.uiImage = null;

      int i;
      for(i = 0; i < this.actionSprites.length; ++i) {
         this.actionSprites[i].images = null;
         this.actionSprites[i] = null;
      }

      this.bossAnim.images = null;
      this.bossAnim = null;
      this.summonAnim.images = null;
      this.summonAnim = null;
      this.skillSheet = null;
      this.itemSheet = null;
   }

   /**
    * Draws the strip shifted left by offset*sliceW into a clipped sliceW by sliceH buffer filled
    * with a backdrop color, then stores the buffer's ARGB pixels in slotPixels[index]. Example:
    * offset 3 and sliceW 20 draw the strip at x -60, so its pixels 60 to 79 show.
    */
   void buildSlotIcon(Image srcBar, int[][] slotPixels, int index, int offset, int sliceW, int sliceH) {
      Image buffer = Image.createImage(sliceW, sliceH);
      Graphics g = buffer.getGraphics();
      g.setColor(5853785);
      g.fillRect(0, 0, sliceW, sliceH);
      g.setClip(0, 0, sliceW, sliceH);
      g.drawImage(srcBar, -offset * sliceW, 0, 0);
      slotPixels[index] = ImageUtil.getRgbPixels(buffer, 0, 0, sliceW, sliceH);
   }

   /**
    * Stamps the fixed alpha of the short setPixelAlpha form on every pixel, giving an emptied slot
    * its dimmed look.
    */
   void fillSlotPixels(int[] pixels, int width, int height) {
      for(int y = 0; y < height; ++y) {
         for(int x = 0; x < width; ++x) {
            setPixelAlpha(pixels, y, x, height);
         }
      }

   }

   static void setPixelAlpha(int[] pixels, int col, int row, int width) {
      setPixelAlpha(pixels, col, row, width, 1342177280);
   }

   /**
    * The pixel index is row*width + col. The AND keeps the low 24 color bits and the OR puts in
    * argb's top byte as alpha. Example: row 2, col 3, width 20 touches index 43.
    */
   static void setPixelAlpha(int[] pixels, int col, int row, int width, int argb) {
      pixels[row * width + col] = pixels[row * width + col] & 16777215 | argb;
   }

   /**
    * Rebuilds the base stats for the current level and refills hp and energy; the totals copy the
    * bases until recalcStats adds bonuses.
    */
   public void loadStats() {
      super.loadStats();
      // Base stats grow linearly with level. Example: template maxHp 100, hpGrowth 20 at
      // level 4 gives maxHp 160.
      this.maxHp = this.template.maxHp + (this.level - 1) * this.template.hpGrowth;
      this.hp = this.maxHp;
      this.baseMaxMp = this.template.maxMp + (this.level - 1) * this.template.mpGrowth;
      this.mp = this.baseMaxMp;
      // Attack comes from action 0's base attack and its growth.
      this.attack = this.template.actionAttacks[0] + (this.level - 1) * this.template.actionAttackGrowth[0];
      this.totalMaxHp = this.maxHp;
      this.totalMaxMp = this.baseMaxMp;
      this.totalAttack = this.attack;
      this.totalDefense = this.defense;
      this.totalSkill = this.dodgeChance;
      this.totalCrit = this.critChance;
   }

   /**
    * Level 1 needs 300. Each later need is the previous one grown by (120 + 100/level) percent, so
    * the ratio falls toward 120. Example: level 2 gives 300*170/100 = 510, and level 3 gives
    * 510*153/100 = 780.
    */
   void updateRequiredExp() {
      if (this.level == 1) {
         this.requiredExp = 300;
      } else {
         int ratio = 120 + 100 / this.level;
         this.requiredExp = this.requiredExp * ratio / 100;
      }

   }

   /**
    * The loop covers a gain worth several levels and carries the excess over. Example: exp 250
    * plus 600 against a need of 300 reaches level 2 with 550, then level 3 with 40.
    */
   void gainExp(int amount) {
      this.exp += amount;

      while(this.exp >= this.requiredExp) {
         this.exp -= this.requiredExp;
         ++this.level;
         this.updateRequiredExp();
         // loadStats refills hp and energy for the new level, then recalcStats(true) adds the
         // bonuses back at full.
         this.loadStats();
         this.recalcStats(true);
         // elementType is a byte and never 200, so every level-up shows the animation and banner.
         if (this.elementType != 200) {
            this.levelUpActive = true;
            this.levelUpDuration = this.levelUpAnim.frameSets[0].frameCount - 1;
            DoMidlet.instance.canvas.showBanner("等级提升为" + this.level);
         }
      }

   }

   /**
    * Adds item, skill and equipment bonuses to the base stats and scales them by learned passive
    * percentages. With initial true the ratio is 1/1, so hp and energy end full; otherwise they
    * keep their fraction of the old totals. Example: hp 50 of an old max 100 with a new max 220
    * becomes 110.
    */
   private void recalcStats(boolean initial) {
      int curHp = 1;
      int prevMaxHp = 1;
      int curEnergy = 1;
      int prevMaxEnergy = 1;
      if (!initial) {
         curHp = this.hp;
         curEnergy = this.mp;
         prevMaxHp = this.totalMaxHp;
         prevMaxEnergy = this.totalMaxMp;
      }

      // Entry i is option 0 of skill 4+i when that passive is learned, else 0; entry 5 is filled
      // but no total reads it.
      byte[] passivePercents = new byte[6];

      for(int i = 0; i < passivePercents.length; ++i) {
         if (this.learnedFlags[i]) {
            passivePercents[i] = Byte.parseByte(skillRecords[4 + i].options[0]);
         }
      }

      // Example: maxHp 160 with bonuses 10, 0 and 30 and a 10 percent passive gives 200*110/100 =
      // 220.
      this.totalMaxHp = (this.maxHp + this.itemBonus[0] + this.skillBonus[0] + this.equipBonus[0]) * (100 + passivePercents[0]) / 100;
      this.totalMaxMp = (this.baseMaxMp + this.itemBonus[1] + this.skillBonus[1] + this.equipBonus[1]) * (100 + passivePercents[1]) / 100;
      this.hp = this.totalMaxHp * curHp / prevMaxHp;
      this.mp = this.totalMaxMp * curEnergy / prevMaxEnergy;
      this.totalAttack = (this.attack + this.itemBonus[2] + this.skillBonus[2] + this.equipBonus[2]) * (100 + passivePercents[2]) / 100;
      this.totalDefense = (this.defense + this.itemBonus[3] + this.skillBonus[3] + this.equipBonus[3]) * (100 + passivePercents[3]) / 100;
      this.totalSkill = (this.dodgeChance + this.itemBonus[4] + this.skillBonus[4] + this.equipBonus[4]) * (100 + passivePercents[4]) / 100;
      if (this.totalSkill > 10000) {
         this.totalSkill = 10000;
      }

      // Crit gets no passive percentage and is capped at 80.
      this.totalCrit = this.critChance + this.itemBonus[5] + this.skillBonus[5] + this.equipBonus[5];
      if (this.totalCrit > 80) {
         this.totalCrit = 80;
      }

   }

   /**
    * Recomputes totals at full hp and energy, then returns the unit to idle through reset.
    */
   void refreshStats() {
      this.recalcStats(true);
      this.reset();
   }

   /**
    * Tested as randomInt(0, 10000) < totalSkill. Zero or less never dodges and exactly 10000
    * always does; 2500 dodges about a quarter of the time.
    */
   public boolean rollDodge() {
      if (this.totalSkill <= 0) {
         return false;
      } else if (this.totalSkill == 10000) {
         return true;
      } else {
         return ImageUtil.randomInt(0, 10000) < this.totalSkill;
      }
   }

   /**
    * Percent chance tested against randomInt(0, 100); recalcStats caps totalCrit at 80.
    */
   public boolean rollCrit() {
      if (this.totalCrit == 0) {
         return false;
      } else if (this.totalCrit == 100) {
         return true;
      } else {
         return ImageUtil.randomInt(0, 100) < this.totalCrit;
      }
   }

   /**
    * Duplicates are ignored. Ids 0 to 3 take quick slot (list size - 1) and get an icon and a full
    * charge. Ids 4 to 9 set a passive flag, and 4 to 8 also recompute totals, keeping the hp and
    * energy fractions. Example: learning 2 after 0 puts skill 2 in quick slot 1.
    */
   void learnSkill(int skillId) {
      int count = learnedSkills.size();
      boolean isLearned = false;

      int i;
      for(i = 0; i < count; ++i) {
         if ((Integer)learnedSkills.elementAt(i) == skillId) {
            isLearned = true;
            break;
         }
      }

      if (!isLearned) {
         learnedSkills.addElement(new Integer(skillId));
         i = learnedSkills.size();
         if (skillId < 4) {
            GameCanvas.quickSlots[i - 1] = skillId;
            this.setSkillSlot(i - 1, skillId);
         } else if (skillId < 10) {
            this.learnedFlags[skillId - 4] = true;
            if (skillId < 9) {
               this.recalcStats(false);
            }
         }
      }

   }

   /**
    * Removes the first match only. Active ids clear every quick slot holding them, and ids 4 to 8
    * drop their flag; totals are not recomputed here.
    */
   void forgetSkill(int skillId) {
      for(int i = 0; i < learnedSkills.size(); ++i) {
         if ((Integer)learnedSkills.elementAt(i) == skillId) {
            learnedSkills.removeElementAt(i);
            if (skillId < 4) {
               for(int j = 0; j < 4; ++j) {
                  if (GameCanvas.quickSlots[j] == skillId) {
                     GameCanvas.quickSlots[j] = -1;
                  }
               }
            } else if (skillId < 9) {
               this.learnedFlags[skillId - 4] = false;
            }
            break;
         }
      }

   }

   void setSkillSlot(int slotIndex, int skillId) {
      // The record's iconIndex picks which cell of the skill sheet becomes this slot's icon.
      this.buildSlotIcon(this.skillSheet, this.slotIcons, slotIndex, this.getSkillIconIndex(skillId), this.iconW, this.iconH);
      // Cooldown length is the record's cooldown times 20 ticks; a new slot starts fully
      // charged.
      this.maxCharge[slotIndex] = (short)(skillRecords[skillId].cooldown * 20);
      this.charge[slotIndex] = this.maxCharge[slotIndex];
   }

   /**
    * Called when a skill is cast: empties the charge and dims the whole icon; update then
    * recharges the slot and re-masks the icon.
    */
   void resetSlot(int idx) {
      this.charge[idx] = 0;
      this.fillSlotPixels(this.slotIcons[idx], this.iconW, this.iconH);
   }

   /**
    * Same as resetSlot for consumable slot 0 or 1 (quick slots 4 and 5).
    */
   void resetItemSlot(int idx) {
      this.itemCharge[idx] = 0;
      this.fillSlotPixels(this.itemSlots[idx], this.itemW, this.itemH);
   }

   /**
    * An idle unit (actionCount 0) starts attack action 4; one already acting queues follow-ups:
    * after action 4 finish into the tier finisher, after 7 with a kind 11 weapon chain into the
    * rebirth combo.
    */
   public void onAttackKey() {
      if (this.actionCount == 0) {
         // Clearing critTriggered starts a new attack chain.
         this.critTriggered = false;
         this.setAction((byte)4);
      } else {
         if (this.action == 4) {
            this.finishAfterAction = true;
         } else if (this.action == 7 && this.equipSlots[0] != null && this.equipSlots[0].def.kind == 11) {
            this.rebornPending = true;
         }

         if (DoMidlet.instance.canvas.isAreaFree()) {
            this.setDirection((byte)DoMidlet.instance.canvas.findEnemyDirection());
         }
      }

   }

   /**
    * A hit within 40 updates of the last one raises the combo, and every fifth hit adds a tenth of
    * the raw attack sum (at least 1) to totalAttack. A later hit restarts at 1 and sets
    * totalAttack back to the raw sum, without recalcStats' passive percentage. Example: a raw sum
    * of 57 gains 5 on hits 5, 10 and 15.
    */
   void countComboHit() {
      if (this.comboTicks < 40) {
         ++this.comboCount;
         if (this.comboCount % 5 == 0) {
            this.totalAttack += (this.attack + this.itemBonus[2] + this.skillBonus[2] + this.equipBonus[2]) / 10 > 0 ? (this.attack + this.itemBonus[2] + this.skillBonus[2] + this.equipBonus[2]) / 10 : 1;
         }
      } else {
         this.comboCount = 1;
         this.totalAttack = this.attack + this.itemBonus[2] + this.skillBonus[2] + this.equipBonus[2];
      }

      // Restarting the window on every hit keeps the combo going while hits keep landing.
      this.comboTicks = 0;
   }

   /**
    * Keeps hp within 0 to totalMaxHp.
    */
   public void changeHp(int delta) {
      this.hp += delta;
      if (this.hp > this.totalMaxHp) {
         this.hp = this.totalMaxHp;
      } else if (this.hp < 0) {
         this.hp = 0;
      }

   }

   /**
    * Full HP and energy. The revive item (GameCanvas.applyItemEffect, category 2) calls it while
    * the unit lies dead, so it also leaves the death action.
    */
   public void restoreAll() {
      this.hp = this.totalMaxHp;
      this.mp = this.totalMaxMp;
      this.reset();
   }

   /**
    * Counter-ready targets of sort id 218 answer with action 5 instead of taking the hit.
    */
   public void strike(BattleUnit target) {
      if (target.sortId == 218) {
         target.blocking = false;
         if (target.counterReady) {
            target.setAction((byte)5);
            return;
         }
      }

      // A dodged hit does no damage: this unit's cooldown is set to 0 and the target gets its
      // invulnerable window.
      if (target.rollDodge()) {
         this.setCooldown(0);
         target.startInvulnerable();
      } else {
         target.setDirection(oppositeDirection(this.dir));
         // Damage is totalAttack minus defense, varied by up to 5 percent each way and floored at
         // 1. Example: 100 against 30 gives 70, varied by randomInt(-3, 3).
         int damage = this.totalAttack - target.defense;
         damage += ImageUtil.randomInt(-damage * 5 / 100, damage * 5 / 100);
         if (damage < 1) {
            damage = 1;
         }

         // elementType records which on-hit effect hit last; each later roll overwrites it, so the
         // last successful effect wins.
         target.elementType = 0;
         if (this.rollFire()) {
            target.elementType = 1;
            target.setFireEffect(this.fireSeconds, this.fireDamage);
         }

         if (this.rollIce()) {
            target.elementType = 2;
            target.setIceEffect(this.iceSeconds);
         }

         if (this.rollPoison()) {
            target.elementType = 3;
            target.setPoisonEffect(this.poisonSeconds, this.poisonDamage);
         }

         // A crit multiplies the varied damage by 3/2, so 70 becomes 105.
         if (this.rollCrit()) {
            this.critTriggered = true;
            target.critical = true;
            damage = damage * 3 / 2;
         } else {
            target.critical = false;
         }

         if (this.lifeStealPercent > 0) {
            target.elementType = 5;
            // Life steal: lifeStealPercent percent of final damage, at least 1.
            this.gainLifeSteal(this.lifeStealPercent * damage / 100 > 0 ? this.lifeStealPercent * damage / 100 : 1);
         }

         // Dead targets and targets at stage 6 keep their current action.
         if (!target.isDead() && target.stage != 6) {
            target.setAction((byte)2);
         }

         if (target.hold) {
            target.hold = false;
         }

         // Damage lands after the hit action and effects are set, and the hit then counts toward
         // the combo.
         target.applyDamage(damage);
         target.setEffectAnimation();
         target.startInvulnerable();
         this.countComboHit();
      }
   }

   /**
    * Only actions 0 and 1 wrap to frame 0; every other action runs past its last frame so
    * checkActionEnd can see it finished.
    */
   public void nextFrame() {
      ++this.frameIndex;
      if (this.frameIndex >= this.frameSet.frameCount && (this.action == 0 || this.action == 1)) {
         this.frameIndex = 0;
      }

   }

   /**
    * Called every update: once the frame index passes the end of the set, the current action
    * decides what comes next; otherwise the current frame's data is loaded.
    */
   public void checkActionEnd() {
      if (this.frameIndex >= this.frameSet.frameCount) {
         switch(this.action) {
         // Action 3 ends in death: the last frame is held and a 10-update wait starts, which
         // update runs while actionCount is 2.
         case 3:
            this.frameIndex = this.frameSet.frameCount - 1;
            this.statusElapsed = 0;
            this.statusDuration = 10;
            this.actionCount = 2;
            break;
         // Example: with finisherTier 1, a queued attack continues into action 6.
         case 4:
            if (this.finishAfterAction) {
               this.finishAfterAction = false;
               this.critTriggered = false;
               this.setAction((byte)(5 + this.finisherTier));
            } else {
               this.reset();
            }
            break;
         case 5:
         case 6:
         default:
            this.reset();
            break;
         // Action 7 goes on to the combo's action 9 only when onAttackKey queued it.
         case 7:
            if (this.rebornPending) {
               this.rebornPending = false;
               this.critTriggered = false;
               this.setAction((byte)9);
            } else {
               this.reset();
            }
            break;
         case 8:
            this.reset();
            break;
         // After the combo's action 9 comes action 10, with the action sprite 2 overlay shown for
         // its full length.
         case 9:
            this.setAction((byte)10);
            this.pauseActive = true;
            this.pauseDuration = this.actionSprites[2].frameSets[0].frameCount;
            this.pauseTick = 0;

            for(int i = 0; i < DoMidlet.instance.canvas.collidables.size(); ++i) {
               BattleUnit target = (BattleUnit)DoMidlet.instance.canvas.collidables.elementAt(i);
            }
            break;
         // Action 10 moves to 11 and burns and damages every collidable with record 10's values.
         case 10:
            this.setAction((byte)11);

            for(int i = 0; i < DoMidlet.instance.canvas.collidables.size(); ++i) {
               BattleUnit target = (BattleUnit)DoMidlet.instance.canvas.collidables.elementAt(i);
               // Record 10 holds the burn seconds and damage per second as its first two data
               // fields, and the hit power.
               target.setFireEffect(Short.parseShort(skillRecords[10].options[0]), Short.parseShort(skillRecords[10].options[1]));
               target.elementType = 1;
               target.setEffectAnimation();
               target.setAction((byte)2);
               target.applyDamage(skillRecords[10].power);
            }
         }
      } else {
         this.updateFrameData();
      }

   }

   /**
    * Each action has four directional frame sets, so the set index is action*4 + dir; action 4
    * facing 2 uses set 18. The frame also gives the movement offsets and whether attack and
    * targeting are active.
    */
   public void updateFrameData() {
      int setIndex = (this.action << 2) + this.dir;
      this.frameSet = this.actionSet.frameSets[setIndex];
      this.frame = this.actionSet.spriteBuffers[this.frameSet.bufferIndexes[this.frameIndex]];
      this.velX = this.frameSet.offsetX[this.frameIndex];
      this.velY = this.frameSet.offsetY[this.frameIndex];
      this.attackReady = this.frameSet.attackActive[this.frameIndex];
      this.targetable = this.frameSet.targetable[this.frameIndex];
   }

   /**
    * One game tick. While actionCount is 2 (dead) only the revive wait runs; otherwise every
    * timer, skill effect and slot charge advances, and checkActionEnd runs last.
    */
   public void update() {
      if (this.actionCount == 2) {
         if (this.statusDuration > 0) {
            ++this.statusElapsed;
            if (this.statusElapsed >= this.statusDuration) {
               this.statusDuration = 0;
               this.statusElapsed = 0;
               this.clearTimers();
               // Consumable 8 (consumableDefs) is used one at a time to revive; without it the game
               // ends.
               if (this.bag.findItem(GameCanvas.consumableDefs[8]) != null) {
                  DoMidlet.instance.canvas.applyItemEffect((TextItem)this.bag.findItem(GameCanvas.consumableDefs[8]), this);
                  // The item is applied first, then one is taken from its stack.
                  this.bag.reduceStack((TextItem)this.bag.findItem(GameCanvas.consumableDefs[8]), 1);
               } else {
                  this.expired = true;
                  DoMidlet.instance.canvas.initGameOver();
               }
            }
         }
      } else {
         ++this.comboTicks;
         // Heals 5 once every 41 updates while hp is above 0: the timer counts up to 40, and the
         // next update resets it and heals.
         if (this.regenTimer < 40) {
            ++this.regenTimer;
         } else if (this.hp > 0) {
            this.regenTimer = 0;
            this.changeHp(5);
         }

         if (this.effectId >= 0) {
            // effectTime drops by frameDelay each update, and effectId clears once less than one
            // step remains.
            if (this.effectTime >= GameCanvas.frameDelay) {
               this.effectTime -= GameCanvas.frameDelay;
            } else {
               this.effectTime = 0;
               this.effectId = -1;
            }
         }

         // Skill 0's buff lasts its first option times 20 updates, as set by castSkill.
         if (this.shakeActive) {
            this.busy = true;
            if (this.shakeTick < this.shakeDuration) {
               ++this.shakeTick;
            } else {
               this.shakeTick = 0;
               this.shakeDuration = 0;
               this.shakeActive = false;
               this.busy = false;
               // When the buff of skill 0 ends, its move-speed (moveSpeedBonus) and skill chance
               // bonuses are cleared.
               this.moveSpeedBonus = 0;
               this.skillBonus[4] = 0;
            }
         }

         if (this.flashing) {
            this.busy = true;
            if (this.flashTick < this.flashDuration) {
               // The heal overlay advances only on updates where hasTicked is true, up to the
               // frame count castSkill set.
               if (ImageUtil.hasTicked()) {
                  ++this.flashTick;
               }
            } else {
               this.flashTick = 0;
               this.flashDuration = 0;
               this.flashing = false;
               this.busy = false;
            }
         }

         // Skill 2 runs over the boss animation's length. Every summonPeriod ticks, a wave deals a
         // quarter of the power to all collidables, and at the end a final blast deals the rest
         // and freezes them. Example: power 400 with 40 frames gives period 10; waves at ticks 9,
         // 19 and 29 deal 100 each, then the final blast deals 400 - 300 = 100.
         if (this.summonActive) {
            this.busy = true;
            if (this.summonTick < this.summonDuration) {
               if (ImageUtil.hasTicked()) {
                  if (this.summonTick % this.summonPeriod == this.summonPeriod - 1) {
                     ++this.summonWave;

                     for(int i = 0; i < DoMidlet.instance.canvas.collidables.size(); ++i) {
                        BattleUnit target = (BattleUnit)DoMidlet.instance.canvas.collidables.elementAt(i);
                        target.elementType = 2;
                        target.setEffectAnimation();
                        target.setAction((byte)2);
                        target.applyDamage(skillRecords[2].power >> 2);
                     }
                  }

                  ++this.summonTick;
               }
            } else {
               // Ending the effect frees held targets, unlocks the hero and resumes a script that
               // started the cast.
               this.summonTick = 0;
               this.summonDuration = 0;
               this.summonActive = false;
               this.busy = false;

               for(int i = 0; i < DoMidlet.instance.canvas.collidables.size(); ++i) {
                  BattleUnit target = (BattleUnit)DoMidlet.instance.canvas.collidables.elementAt(i);
                  target.hold = false;
                  target.setIceEffect(Short.parseShort(skillRecords[2].options[0]));
                  target.elementType = 2;
                  target.setEffectAnimation();
                  target.setAction((byte)2);
                  target.applyDamage(skillRecords[2].power - (skillRecords[2].power >> 2) * this.summonWave);
               }

               DoMidlet.instance.canvas.heroLocked = false;
               if (this.scriptedCast) {
                  this.scriptedCast = false;
                  DoMidlet.instance.canvas.scriptRunner.resume();
               }
            }
         }

         // Skill 3 fills each stage counter up to its limit before moving to the next; after the
         // last stage a final blast burns every collidable for the power minus the waves already
         // dealt.
         if (this.spinActive) {
            this.busy = true;
            if (this.spinProgress[0] < this.spinLimits[0]) {
               ++this.spinProgress[0];
            } else if (this.spinProgress[1] < this.spinLimits[1]) {
               ++this.spinProgress[1];
            } else if (this.spinProgress[2] < this.spinLimits[2]) {
               ++this.spinProgress[2];
            } else if (this.spinProgress[3] < this.spinLimits[3]) {
               ++this.spinProgress[3];
            } else if (this.spinProgress[4] < this.spinLimits[4]) {
               ++this.spinProgress[4];
            } else {
               this.spinActive = false;
               this.busy = false;

               for(int i = 0; i < DoMidlet.instance.canvas.collidables.size(); ++i) {
                  BattleUnit target = (BattleUnit)DoMidlet.instance.canvas.collidables.elementAt(i);
                  target.hold = false;
                  target.setFireEffect(Short.parseShort(skillRecords[3].options[0]), Short.parseShort(skillRecords[3].options[1]));
                  target.elementType = 1;
                  target.setEffectAnimation();
                  target.setAction((byte)2);
                  target.applyDamage(skillRecords[3].power - (skillRecords[3].power >> 2) * this.summonWave);
               }

               DoMidlet.instance.canvas.heroLocked = false;
               if (this.scriptedCast) {
                  this.scriptedCast = false;
                  DoMidlet.instance.canvas.scriptRunner.resume();
               }
            }

            // Stages 1 to 3 each deal a quarter-power wave on any update where their counter
            // equals 12.
            for(int i = 1; i < 4; ++i) {
               if (this.spinProgress[i] == 12) {
                  ++this.summonWave;

                  for(int j = 0; j < DoMidlet.instance.canvas.collidables.size(); ++j) {
                     BattleUnit target = (BattleUnit)DoMidlet.instance.canvas.collidables.elementAt(j);
                     target.elementType = 1;
                     target.setEffectAnimation();
                     target.setAction((byte)2);
                     target.applyDamage(skillRecords[3].power >> 2);
                  }
               }
            }
         }

         if (this.reflecting) {
            this.busy = true;
            if (this.reflectTick < this.reflectDuration) {
               if (ImageUtil.hasTicked()) {
                  ++this.reflectTick;
               }
            } else {
               this.reflecting = false;
               this.busy = false;
            }
         }

         // The pause ends only when the tick exceeds the duration, so it lasts one update past it.
         if (this.pauseActive) {
            ++this.pauseTick;
            if (this.pauseTick > this.pauseDuration) {
               this.pauseActive = false;
               this.pauseTick = 0;
               this.pauseDuration = 0;
            }
         }

         // Skill slots 0 to 3 charge by one per update toward maxCharge, and consumable slots 4
         // and 5 toward 20; slots holding -1 are skipped. After each step the icon is masked for
         // the new angle.
         for(int i = 0; i < 6; ++i) {
            if (GameCanvas.quickSlots[i] >= 0 && GameCanvas.quickSlots[i] != -1) {
               if (i < 4) {
                  if (this.charge[i] < this.maxCharge[i]) {
                     ++this.charge[i];
                     this.slotReady[i] = false;
                  } else {
                     this.slotReady[i] = true;
                  }

                  this.drawPie(this.slotIcons[i], this.chargeAngle(i), this.iconW, this.iconH);
               } else {
                  if (this.itemCharge[i - 4] < 20) {
                     ++this.itemCharge[i - 4];
                     this.slotReady[i] = false;
                  } else {
                     this.slotReady[i] = true;
                  }

                  this.drawPie(this.itemSlots[i - 4], this.ammoAngle(i - 4), this.itemW, this.itemH);
               }
            }

            if (this.slotReady[i]) {
               if (this.slotPhase[i] < 20) {
                  ++this.slotPhase[i];
               } else {
                  this.slotPhase[i] = 0;
               }
            }
         }

         // Damage numbers, invulnerability and skill cooldowns count down every update; the life
         // steal and regen timers count down only on ticks.
         for(int j = 0; j < this.damageTimers.length; ++j) {
            if (this.damageTimers[j] > 0) {
               --this.damageTimers[j];
            }
         }

         if (this.invulnTimer > 0) {
            --this.invulnTimer;
         }

         if (this.lifeStealTimer > 0 && ImageUtil.hasTicked()) {
            --this.lifeStealTimer;
         }

         if (this.regenTicks > 0 && ImageUtil.hasTicked()) {
            --this.regenTicks;
         }

         for(int j = 0; j < this.skillCooldowns.length; ++j) {
            if (this.skillCooldowns[j] > 0) {
               --this.skillCooldowns[j];
            }
         }

         // effectFrame runs up to effectDuration, then both reset, which ends the hit animation
         // drawn in paint.
         if (this.effectDuration > 0) {
            ++this.effectFrame;
            if (this.effectFrame >= this.effectDuration) {
               this.effectDuration = 0;
               this.effectFrame = 0;
            }
         }

         this.checkActionEnd();
      }

   }

   /**
    * Maps world to screen as x - camX + screenX. Boss markers are drawn under the unit, then the
    * body, skill overlays, effect icon and hit animation; damage numbers and the level-up
    * animation are drawn even once the unit is done.
    */
   public void paint(Graphics g, int camX, int camY, int screenX, int screenY) {
      int drawX = this.x - camX + screenX;
      int drawY = this.y - camY + screenY;
      if (!this.done && this.actionSet != null) {
         int effectX = drawX + 15;
         int effectY = drawY - 30;
         // In mode 0 the markers use animation, otherwise secondAnimation: a countdown frame shows
         // while dropDelay is positive, then a landing frame while dropFrames remain.
         if (this.bossAttacker != null && !this.bossAttacker.isDead() && this.bossAttacker.sortId == 203) {
            if (this.bossAttacker.dropMode == 0) {
               if (this.bossAttacker.dropDelay > 0) {
                  this.bossAttacker.animation.draw(g, 0, this.bossAttacker.dropElapsed, this.bossAttacker.aimX - camX + screenX, this.bossAttacker.aimY - camY + screenY);
                  this.bossAttacker.animation.draw(g, 0, this.bossAttacker.dropElapsed, this.bossAttacker.aimX2 - camX + screenX, this.bossAttacker.aimY2 - camY + screenY);
               } else if (this.bossAttacker.dropFrames > 0) {
                  this.bossAttacker.animation.draw(g, 2, this.bossAttacker.aimX - camX + screenX, this.bossAttacker.aimY - camY + screenY);
                  this.bossAttacker.animation.draw(g, 2, this.bossAttacker.aimX2 - camX + screenX, this.bossAttacker.aimY2 - camY + screenY);
               }
            } else if (this.bossAttacker.dropDelay > 0) {
               this.bossAttacker.secondAnimation.draw(g, 24, this.bossAttacker.dropElapsed, this.bossAttacker.aimX - camX + screenX, this.bossAttacker.aimY - camY + screenY);
               this.bossAttacker.secondAnimation.draw(g, 24, this.bossAttacker.dropElapsed, this.bossAttacker.aimX2 - camX + screenX, this.bossAttacker.aimY2 - camY + screenY);
            } else if (this.bossAttacker.dropFrames > 0) {
               this.bossAttacker.secondAnimation.draw(g, 1, this.bossAttacker.aimX - camX + screenX, this.bossAttacker.aimY - camY + screenY);
               this.bossAttacker.secondAnimation.draw(g, 1, this.bossAttacker.aimX2 - camX + screenX, this.bossAttacker.aimY2 - camY + screenY);
            }
         }

         this.actionSet.draw(g, this.frame, drawX, drawY);
         if (this.shakeActive) {
            this.actionSprites[0].draw(g, 0, ImageUtil.tickCount, drawX, drawY);
         }

         if (this.flashing) {
            this.actionSprites[1].draw(g, 1, this.flashTick, drawX, drawY);
         }

         if (this.reflecting) {
            this.actionSprites[4].draw(g, 0, this.reflectTick, drawX, drawY);
         }

         // effectType 1 to 5 picks skill sprite set effectType - 1, in step with frameIndex.
         if (this.effectType > 0) {
            GameCanvas.skillSprite.draw(g, this.effectType - 1, this.frameIndex, effectX, effectY);
         }

         int barX;
         int barY;
         if (this.effectId >= 0) {
            barX = drawX;
            barY = drawY + this.frame.boxC.y - (GameCanvas.iconSprite.height << 1);
            GameCanvas.iconSprite.draw(g, this.effectId, ImageUtil.tickCount, barX, barY);
         }

         if (this.effectDuration > 0) {
            barX = drawX;
            barY = drawY + this.frame.boxC.y + this.frame.boxC.h / 3;
            if (this.critical) {
               GameCanvas.attackAnim.draw(g, 1, this.effectFrame, barX, barY);
            } else {
               GameCanvas.attackAnim.draw(g, 0, this.effectFrame, barX, barY);
            }
         }
      }

      int digitWidth;
      Image font;
      String dmgText;
      // Numbers rise 5 pixels per step as their timer falls from 10: timer 10 draws at
      // damageTextY, and timer 4 draws 30 pixels above it.
      for(int index = this.damageTimers.length - 1; index >= 0; --index) {
         if (this.damageTimers[index] > 0 && this.damageValues[index] > 0) {
            // Each digit strip has 11 equal cells, and crits use their own strip. The text is "/"
            // followed by the value, centered across the unit's width.
            digitWidth = GameCanvas.damageDigits.getWidth() / 11;
            font = GameCanvas.damageDigits;
            if (this.damageCritical[index]) {
               digitWidth = GameCanvas.critDigits.getWidth() / 11;
               font = GameCanvas.critDigits;
            }

            dmgText = "/" + this.damageValues[index];
            int textX = drawX + (this.width - digitWidth * dmgText.length()) / 2;
            int textY = drawY + this.damageTextY - (10 - this.damageTimers[index]) * 5;
            ImageUtil.drawImageText(g, font, dmgText, textX, textY, digitWidth, 0);
         }
      }

      // The level-up animation advances inside paint, one frame per call, and stops after
      // levelUpDuration.
      if (this.levelUpActive) {
         if (this.levelUpTick < this.levelUpDuration) {
            ++this.levelUpTick;
         } else {
            this.levelUpTick = 0;
            this.levelUpActive = false;
         }

         this.levelUpAnim.draw(g, 0, this.levelUpTick, this.x - camX, this.y - camY);
      }

   }

   /**
    * Records the attacking boss and restarts its drop timing. The first marker goes on this unit's
    * position and the second within 25 x and 30 y of it.
    */
   void setTarget(BattleUnit target, int timer, int mode) {
      this.bossAttacker = target;
      this.bossAttacker.dropDelay = timer;
      this.bossAttacker.dropElapsed = 0;
      this.bossAttacker.dropMode = mode;
      this.bossAttacker.aimX = this.x;
      this.bossAttacker.aimY = this.y;
      this.bossAttacker.aimX2 = this.x + ImageUtil.randomInt(-25, 25);
      this.bossAttacker.aimY2 = this.y + ImageUtil.randomInt(-30, 30);
   }

   /**
    * Swapping returns the old item to the bag and removes its bonuses before adding the new ones.
    * Slot 0 also sets weapon on-hit values and the aura; later checks override earlier ones, so
    * lifeStealPercent wins.
    */
   public void equip(byte slot, Equipment item) {
      if (item != null) {
         this.bag.removeEntry(item);
         if (this.equipSlots[slot] != null) {
            this.equipBonus[0] -= this.equipSlots[slot].def.hpBonus;
            this.equipBonus[1] -= this.equipSlots[slot].def.mpBonus;
            this.equipBonus[2] -= this.equipSlots[slot].def.attack;
            this.equipBonus[3] -= this.equipSlots[slot].def.defense;
            this.equipBonus[4] -= this.equipSlots[slot].def.dodgeBonus;
            this.bag.addEntry(this.equipSlots[slot]);
         }

         this.equipSlots[slot] = item;
         this.equipBonus[0] += this.equipSlots[slot].def.hpBonus;
         this.equipBonus[1] += this.equipSlots[slot].def.mpBonus;
         this.equipBonus[2] += this.equipSlots[slot].def.attack;
         this.equipBonus[3] += this.equipSlots[slot].def.defense;
         this.equipBonus[4] += this.equipSlots[slot].def.dodgeBonus;
         if (slot == 0) {
            // The weapon kind sets the finisher tier and the effect sheets.
            this.loadEffectSprites(item.def.weaponSheet, item.def.kind);
            this.iceChance = item.iceChance;
            this.iceSeconds = item.iceSeconds;
            this.fireChance = item.fireChance;
            this.fireSeconds = item.fireSeconds;
            this.fireDamage = item.fireDamage;
            this.poisonChance = item.poisonChance;
            this.poisonSeconds = item.poisonSeconds;
            this.poisonDamage = item.poisonDamage;
            // Weapon crit bonus is critBonus of base crit, at least 1.
            this.equipBonus[5] = this.critChance * item.critBonus / 100 < 1 ? 1 : this.critChance * item.critBonus / 100;
            this.lifeStealPercent = item.lifeSteal;
            // effectType follows the last check that matches, so life steal beats poison, poison
            // beats fire and fire beats ice.
            if (this.iceChance > 0) {
               this.effectType = 2;
            }

            if (this.fireChance > 0) {
               this.effectType = 1;
            }

            if (this.poisonChance > 0) {
               this.effectType = 3;
            }

            if (this.lifeStealPercent > 0) {
               this.effectType = 5;
            }
         }
      } else {
         if (this.equipSlots[slot] != null) {
            this.equipBonus[0] -= this.equipSlots[slot].def.hpBonus;
            this.equipBonus[1] -= this.equipSlots[slot].def.mpBonus;
            this.equipBonus[2] -= this.equipSlots[slot].def.attack;
            this.equipBonus[3] -= this.equipSlots[slot].def.defense;
            this.equipBonus[4] -= this.equipSlots[slot].def.dodgeBonus;
            this.bag.addEntry(this.equipSlots[slot]);
            this.equipSlots[slot] = null;
         }

         // Unequipping the weapon restores the default sheet and clears every on-hit value.
         if (slot == 0) {
            this.effectType = 0;
            this.loadEffectSprites("zwj_chunyang", (byte)0);
            this.iceChance = 0;
            this.iceSeconds = 0;
            this.fireChance = 0;
            this.fireSeconds = 0;
            this.fireDamage = 0;
            this.poisonChance = 0;
            this.poisonSeconds = 0;
            this.poisonDamage = 0;
            this.equipBonus[5] = 0;
            this.lifeStealPercent = 0;
         }
      }

      // recalcStats(false) keeps hp and energy at the same fraction of the new totals.
      this.recalcStats(false);
   }

   /**
    * A scripted cast treats slot as the skill type and skips the charge and energy checks. A
    * player cast passes canCastSkill, which sets pendingSkillType and spends energy, and then has
    * its slot emptied. Both paths start the effect and action 8.
    */
   void castSkill(int slot) {
      if (this.scriptedCast || this.canCastSkill(slot)) {
         if (this.scriptedCast) {
            this.pendingSkillType = (byte)slot;
         } else {
            this.resetSlot(slot);
         }

         int baseX = DoMidlet.instance.canvas.cameraX;
         int baseY = DoMidlet.instance.canvas.cameraY;
         int offset;
         int i;
         switch(this.pendingSkillType) {
         case 0:
            this.shakeActive = true;
            this.shakeDuration = Short.parseShort(skillRecords[0].options[0]) * 20;
            this.shakeTick = 0;
            this.applySkillEffect();
            break;
         case 1:
            this.flashing = true;
            this.flashDuration = this.actionSprites[1].frameSets[0].frameCount - 1;
            this.flashTick = 0;
            this.applySkillEffect();
            break;
         case 2:
            DoMidlet.instance.canvas.heroLocked = true;
            // Fourteen projectiles come in from the corners and edges of the area spanning the
            // camera origin to +240, +320.
            int speed = 15;
            this.spawnProjectile(this, this.summonAnim, 6, baseX, baseY, (byte)42, (byte)speed, false, false, false);
            this.spawnProjectile(this, this.summonAnim, 7, baseX + 240, baseY, (byte)32, (byte)speed, false, false, false);
            this.spawnProjectile(this, this.summonAnim, 4, baseX, baseY + 320, (byte)41, (byte)speed, false, false, false);
            this.spawnProjectile(this, this.summonAnim, 5, baseX + 240, baseY + 320, (byte)31, (byte)speed, false, false, false);
            this.spawnProjectile(this, this.summonAnim, 0, baseX, baseY + 100, (byte)3, (byte)speed, false, false, false);
            this.spawnProjectile(this, this.summonAnim, 0, baseX, baseY + 150, (byte)3, (byte)speed, false, false, false);
            this.spawnProjectile(this, this.summonAnim, 0, baseX, baseY + 200, (byte)3, (byte)speed, false, false, false);
            this.spawnProjectile(this, this.summonAnim, 1, baseX + 240, baseY + 100, (byte)2, (byte)speed, false, false, false);
            this.spawnProjectile(this, this.summonAnim, 1, baseX + 240, baseY + 150, (byte)2, (byte)speed, false, false, false);
            this.spawnProjectile(this, this.summonAnim, 1, baseX + 240, baseY + 200, (byte)2, (byte)speed, false, false, false);
            this.spawnProjectile(this, this.summonAnim, 3, baseX + 80 - (this.summonAnim.width >> 1), baseY, (byte)1, (byte)speed, false, false, false);
            this.spawnProjectile(this, this.summonAnim, 3, baseX + 160 - (this.summonAnim.width >> 1), baseY, (byte)1, (byte)speed, false, false, false);
            this.spawnProjectile(this, this.summonAnim, 2, baseX + 80 - (this.summonAnim.width >> 1), baseY + 320, (byte)0, (byte)speed, false, false, false);
            this.spawnProjectile(this, this.summonAnim, 2, baseX + 160 - (this.summonAnim.width >> 1), baseY + 320, (byte)0, (byte)speed, false, false, false);
            this.summonActive = true;
            this.summonDuration = this.bossAnim.frameSets[0].frameCount - 1;
            this.summonTick = 0;
            // Example: a 40-frame animation with summonGrid[0] of 4 gives a period of 10.
            this.summonPeriod = this.bossAnim.frameSets[0].frameCount / this.summonGrid[0];
            this.summonWave = 0;

            // Targets stay held until update ends the effect.
            for(offset = 0; offset < DoMidlet.instance.canvas.collidables.size(); ++offset) {
               ((BattleUnit)DoMidlet.instance.canvas.collidables.elementAt(offset)).hold = true;
            }
            break;
         case 3:
            DoMidlet.instance.canvas.heroLocked = true;
            this.spinActive = true;

            // Stages 0 and 1 use their own frame set lengths, and stages 2 to 4 reuse set 2's.
            for(i = 0; i < 5; ++i) {
               if (i < 2) {
                  this.spinLimits[i] = this.actionSprites[3].frameSets[i].frameCount - 1;
               } else {
                  this.spinLimits[i] = this.actionSprites[3].frameSets[2].frameCount - 1;
               }

               this.spinProgress[i] = 0;
            }

            this.summonWave = 0;

            for(i = 0; i < DoMidlet.instance.canvas.collidables.size(); ++i) {
               ((BattleUnit)DoMidlet.instance.canvas.collidables.elementAt(i)).hold = true;
            }
            break;
         default:
            break;
         }

         this.setAction((byte)8);
      }

   }

   /**
    * Skill 0 stores its dodge bonus in skillBonus[4] and sets moveSpeedBonus; both clear when the
    * buff ends, and totalSkill picks up the bonus only at the next recalcStats. Skill 1 heals a
    * percent of base maxHp at once, and regenAmount keeps the part that fits below maxHp. Example:
    * maxHp 200, 25 percent, hp 180 heals 50 with regenAmount 20.
    */
   void applySkillEffect() {
      switch(this.pendingSkillType) {
      case 0:
         this.skillBonus[4] = Short.parseShort(skillRecords[0].options[1]);
         this.moveSpeedBonus = Byte.parseByte(skillRecords[0].options[2]);
         break;
      case 1:
         int heal = this.maxHp * Byte.parseByte(skillRecords[1].options[0]) / 100;
         this.regenAmount = heal < this.maxHp - this.hp ? heal : this.maxHp - this.hp;
         this.regenTicks = 40;
         this.changeHp(heal);
      }

      // Scripted casts of types 0 and 1 resume the script here; types 2 and 3 resume when update
      // ends their effect.
      if (this.scriptedCast) {
         this.scriptedCast = false;
         DoMidlet.instance.canvas.scriptRunner.resume();
      }

   }

   public boolean isPlayable() {
      return true;
   }

   /**
    * Passive flag 5 (skill 9) gives a reflect chance in percent from the record's first option.
    */
   boolean rollReflect() {
      if (!this.learnedFlags[5]) {
         return false;
      } else {
         return ImageUtil.randomInt(0, 100) < Byte.parseByte(skillRecords[9].options[0]);
      }
   }

   /**
    * Returns -1 when slot lies past the end of the learned list.
    */
   public static int getLearnedSkill(int slot) {
      int skillId = -1;
      if (learnedSkills.size() > slot) {
         skillId = (Integer)learnedSkills.elementAt(slot);
      }

      return skillId;
   }

   public int getSkillIconIndex(int skillId) {
      return skillRecords[skillId].iconIndex;
   }

   public String getSkillName(int slot) {
      String text = null;
      int skillId = getLearnedSkill(slot);
      if (skillId >= 0) {
         text = skillRecords[skillId].name;
      }

      return text;
   }

   public String getSkillDesc(int slot) {
      String text = null;
      int skillId = getLearnedSkill(slot);
      if (skillId >= 0) {
         text = skillRecords[skillId].description;
      }

      return text;
   }

   /**
    * Each record holds a kind, name, description, icon index, cooldown, energy cost, power, flags
    * and comma-separated options. A read error is printed and leaves later entries null; both
    * streams are closed either way.
    */
   private void loadSkillDefs(String path) {
      InputStream is = null;
      DataInputStream dis = null;

      try {
         is = this.getClass().getResourceAsStream(path);
         dis = new DataInputStream(is);
         int count = dis.readInt();
         skillRecords = new RecordData[count];

         for(int i = 0; i < count; ++i) {
            skillRecords[i] = new RecordData();
            skillRecords[i].kind = dis.readByte();
            skillRecords[i].name = dis.readUTF();
            skillRecords[i].description = dis.readUTF();
            skillRecords[i].iconIndex = dis.readByte();
            skillRecords[i].cooldown = dis.readShort();
            skillRecords[i].energyCost = dis.readShort();
            skillRecords[i].power = dis.readShort();
            skillRecords[i].flags = dis.readByte();
            skillRecords[i].options = ImageUtil.splitString(dis.readUTF(), ',');
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            if (dis != null) {
               dis.close();
            }
         } catch (IOException io) {
            io.printStackTrace();
         }

         try {
            if (is != null) {
               is.close();
            }
         } catch (IOException io) {
            io.printStackTrace();
         }

      }

   }

   /**
    * Charge as degrees, rounded down to a multiple of 3: 50 of 120 gives 150, empty gives 0 and
    * full gives 360.
    */
   public int chargeAngle(int slotIndex) {
      return this.charge[slotIndex] * 360 / this.maxCharge[slotIndex] / 3 * 3;
   }

   /**
    * Out of 20: charge 7 gives 126 degrees.
    */
   public int ammoAngle(int slotIndex) {
      return this.itemCharge[slotIndex] * 360 / 20 / 3 * 3;
   }

   /**
    * Requires full charge and strictly more energy than the cost, which is taken immediately. The
    * cost and the cast type come from the slot's skill id.
    */
   public boolean canCastSkill(int slotIndex) {
      // Needs strictly more energy than the cost: mp 30 with a cost of 30 fails and posts a
      // message.
      byte skillId = (byte)GameCanvas.quickSlots[slotIndex];
      if (this.charge[slotIndex] >= this.maxCharge[slotIndex]) {
         if (this.mp > skillRecords[skillId].energyCost) {
            this.mp -= skillRecords[skillId].energyCost;
            this.pendingSkillType = skillId;
            return true;
         }

         DoMidlet.instance.canvas.addMessage("{fc=s0,bc=0}能量不足！");
      } else {
         DoMidlet.instance.canvas.addMessage("{fc=s0,bc=0}技能还没准备好！");
      }

      return false;
   }

   /**
    * Also clears item and skill bonuses and every running skill effect flag; equipment bonuses
    * stay.
    */
   public void clearTimers() {
      super.clearTimers();
      this.lifeStealTimer = 0;

      for(int i = 0; i < 6; ++i) {
         this.itemBonus[i] = 0;
         this.skillBonus[i] = 0;
      }

      this.finishAfterAction = false;
      this.flashing = false;
      this.summonActive = false;
      this.spinActive = false;
      this.reflecting = false;
      this.rebornPending = false;
      this.pauseActive = false;
   }

   /**
    * The field order must match load. An exception is printed and leaves the stream partly
    * written.
    */
   void save(DataOutputStream dos) {
      try {
         dos.writeByte(templateIndex);
         dos.writeByte(this.level);
         dos.writeInt(this.exp);
         dos.writeInt(this.requiredExp);
         dos.writeInt(this.x);
         dos.writeInt(this.y);
         dos.writeByte(this.dir);
         dos.writeInt(this.hp);
         dos.writeInt(this.mp);
         dos.writeInt(this.totalMaxHp);
         dos.writeInt(this.totalMaxMp);
         dos.writeInt(this.equipBonus[4]);

         for(int i = 0; i < this.equipSlots.length; ++i) {
            if (this.equipSlots[i] == null) {
               dos.writeBoolean(false);
            } else {
               dos.writeBoolean(true);
               this.equipSlots[i].save(dos);
            }
         }

         // Writes the weapon sheet name, or "0" when no weapon is equipped.
         if (this.equipSlots[0] != null) {
            dos.writeUTF(this.equipSlots[0].def.weaponSheet);
         } else {
            dos.writeUTF("0");
         }

         dos.writeInt(learnedSkills.size());

         for(int i = 0; i < learnedSkills.size(); ++i) {
            dos.writeInt((Integer)learnedSkills.elementAt(i));
         }

         this.bag.save(dos);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Builds a fresh unit from the template, which reloads shared skill data and clears
    * learnedSkills, then overwrites its fields in save's order. On an exception it prints it and
    * returns whatever was loaded so far.
    */
   static Companion load(DataInputStream dis) {
      Companion hero = null;

      try {
         templateIndex = dis.readByte();
         hero = new Companion(templateIndex);
         hero.level = dis.readByte();
         // loadStats runs first so the saved values that follow replace the level's defaults.
         hero.loadStats();
         hero.exp = dis.readInt();
         hero.requiredExp = dis.readInt();
         hero.x = dis.readInt();
         hero.y = dis.readInt();
         hero.dir = dis.readByte();
         hero.hp = dis.readInt();
         hero.mp = dis.readInt();
         hero.totalMaxHp = dis.readInt();
         hero.totalMaxMp = dis.readInt();
         hero.equipBonus[4] = dis.readInt();

         Equipment equipment;
         for(int i = 0; i < hero.equipSlots.length; ++i) {
            boolean isEquip = dis.readBoolean();
            if (!isEquip) {
               hero.equipSlots[i] = null;
            } else {
               equipment = Equipment.load(dis);
               // equip runs after hp and the totals are read, so its recalcStats(false) rescales
               // those saved values.
               hero.equip((byte)i, equipment);
            }
         }

         String weaponSheet = dis.readUTF();
         if (!weaponSheet.equals("0")) {
            hero.loadEffectSprites(weaponSheet, hero.equipSlots[0].def.kind);
         }

         int count = dis.readInt();

         // Learned ids are added directly, so quick slots and slot icons are not rebuilt here.
         for(int i = 0; i < count; ++i) {
            int skillId = dis.readInt();
            learnedSkills.addElement(new Integer(skillId));
            if (skillId > 3 && skillId < 10) {
               hero.learnedFlags[skillId - 4] = true;
            }
         }

         hero.bag = ItemBag.load(dis);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return hero;
   }

   /**
    * Action image 1 becomes the weapon sheet, and image 2 the finisher sheet for the kind.
    * Example: kind 5 gives tier 1, the second finisher sheet and finisher action 6.
    */
   void loadEffectSprites(String fileName, byte kind) {
      this.actionSet.images[1] = ImageUtil.loadImage("/action/" + fileName + ".p");
      if (kind < 4) {
         this.finisherTier = 0;
         this.actionSet.images[2] = ImageUtil.loadImage("/action/" + finisherSheets[0] + ".p");
      } else if (kind < 8) {
         this.finisherTier = 1;
         this.actionSet.images[2] = ImageUtil.loadImage("/action/" + finisherSheets[1] + ".p");
      } else {
         this.finisherTier = 2;
         this.actionSet.images[2] = ImageUtil.loadImage("/action/" + finisherSheets[2] + ".p");
      }

   }

   /**
    * Adds the reward to the bag by its type and announces its name; consumables also update the
    * quick-slot count.
    */
   void applyReward(Object reward) {
      if (reward != null) {
         String rewardName = null;
         if (reward instanceof Equipment) {
            this.bag.addEntry((Equipment)reward);
            rewardName = ((Equipment)reward).name();
         } else if (reward instanceof TextItem) {
            this.bag.addConsumables(((TextItem)reward).owner, 1);
            DoMidlet.instance.canvas.adjustSlotCount(((TextItem)reward).owner, 1, true);
            rewardName = ((TextItem)reward).describe();
         } else if (reward instanceof ColorText) {
            this.bag.addStones(((ColorText)reward).owner, 1);
            rewardName = ((ColorText)reward).buildText();
         }

         DoMidlet.instance.canvas.addMessage("得到了" + rewardName);
      }

   }

   /**
    * Masks icon pixels to show charge as a sweep clockwise from the top. The angle picks a
    * quadrant in order top-right, bottom-right, bottom-left and top-left. Past the first quadrant,
    * the previous one is filled whole only when the angle is at most 145, 225 or 315.
    */
   public void drawPie(int[] pixelData, int angle, int width, int height) {
      int centerX = width >> 1;
      int centerY = height >> 1;
      int rayH = 0;
      int lim = 0;
      // lim = 90 - angle; rayH compares each pixel with the ray at that angle through its cos/sin
      // ratio, and when sin(lim) is 0 every pixel of the quadrant is set.
      if (angle > 0 && angle <= 90) {
         lim = -angle + 90;

         for(int row = 0; row < centerY; ++row) {
            for(int col = centerX; col < width; ++col) {
               int cosVal = centerX - row;
               int sinVal = col - centerX;
               if (this.sinDeg(lim) == 0) {
                  setPixelAlpha(pixelData, col, row, height, -16777216);
               } else {
                  rayH = cosVal * this.cosDeg(lim) / this.sinDeg(lim);
               }

               if (rayH >= sinVal) {
                  setPixelAlpha(pixelData, col, row, height, -16777216);
               }
            }
         }
      } else if (angle > 90 && angle <= 180) {
         if (angle <= 145) {
            for(int row = 0; row < centerY; ++row) {
               for(int col = centerX; col < width; ++col) {
                  setPixelAlpha(pixelData, col, row, height, -16777216);
               }
            }
         }

         lim = -angle + 90;

         for(int row = centerY; row < height; ++row) {
            for(int col = centerX; col < width; ++col) {
               int cosVal = centerX - row;
               int sinVal = col - centerX;
               if (this.sinDeg(lim) == 0) {
                  setPixelAlpha(pixelData, col, row, height, -16777216);
               } else {
                  rayH = cosVal * this.cosDeg(lim) / this.sinDeg(lim);
               }

               if (rayH <= sinVal) {
                  setPixelAlpha(pixelData, col, row, height, -16777216);
               }
            }
         }
      } else if (angle > 180 && angle <= 270) {
         if (angle <= 225) {
            for(int row = centerY; row < height; ++row) {
               for(int col = centerX; col < width; ++col) {
                  setPixelAlpha(pixelData, col, row, height, -16777216);
               }
            }
         }

         lim = -angle + 90;

         for(int row = centerY; row < height; ++row) {
            for(int col = 0; col < centerX; ++col) {
               int cosVal = centerX - row;
               int sinVal = col - centerX;
               if (this.sinDeg(lim) == 0) {
                  setPixelAlpha(pixelData, col, row, height, -16777216);
               } else {
                  rayH = cosVal * this.cosDeg(lim) / this.sinDeg(lim);
               }

               if (rayH <= sinVal) {
                  setPixelAlpha(pixelData, col, row, height, -16777216);
               }
            }
         }
      } else if (angle > 270 && angle <= 360) {
         if (angle <= 315) {
            for(int row = centerY; row < height; ++row) {
               for(int col = 0; col < centerX; ++col) {
                  setPixelAlpha(pixelData, col, row, height, -16777216);
               }
            }
         }

         lim = -angle + 90;

         for(int row = 0; row < centerY; ++row) {
            for(int col = 0; col < centerX; ++col) {
               int cosVal = centerX - row;
               int sinVal = col - centerX;
               if (this.sinDeg(lim) == 0) {
                  setPixelAlpha(pixelData, col, row, height, -16777216);
               } else {
                  rayH = cosVal * this.cosDeg(lim) / this.sinDeg(lim);
               }

               if (rayH >= sinVal) {
                  setPixelAlpha(pixelData, col, row, height, -16777216);
               }
            }
         }
      }

   }

   /**
    * Folds any degree value into 0 to 359, then onto the first quadrant with a sign: 200 gives
    * -sinQuarter(20), which is the negated entry 6.
    */
   public int sinDeg(int x) {
      int i = x % 360;
      if (i < 0) {
         i += 360;
      }

      if (i <= 90) {
         return this.sinQuarter(i);
      } else if (i <= 180) {
         return this.sinQuarter(180 - i);
      } else {
         return i <= 270 ? -this.sinQuarter(i - 180) : -this.sinQuarter(360 - i);
      }
   }

   /**
    * A 90-degree shift turns sine into cosine.
    */
   public int cosDeg(int x) {
      return this.sinDeg(x + 90);
   }

   /**
    * i must lie in 0 to 90; integer division rounds down to 3-degree steps.
    */
   private int sinQuarter(int i) {
      return this.sinTable[i / 3];
   }
}
