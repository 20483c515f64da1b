/*
 * Each test opens the stage-1 shop through the shopkeeper's talk, with 250 money, five small
 * potions held and the small potion chosen. The amount picker is capped by money, the shop's stock
 * (buyLimits), a 99-item hold limit, the count held when selling, and a 99999 money ceiling.
 * Buying 2 at 100 takes 200 and selling 1 at 50 gives 50 back. The @After hook waits for menuState
 * 0, leaves with the right soft key and restores the item array and the stock limit.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ShopTest {
    /**
     * Short aliases for GameDriver's key codes, used in the long press sequences.
     */
    private static final int RIGHT_SOFT = GameDriver.RIGHT_SOFT, FIRE = GameDriver.FIRE,
            UP = GameDriver.UP, DOWN = GameDriver.DOWN, RIGHT = GameDriver.RIGHT;
    /**
     * The real item array, restored after each test.
     */
    private static int[] held;

    /**
     * In stage 1, fire in front of the shopkeeper: his two lines, then the shop, with the small
     * potion (item 1, bought for 100, sold for 50) chosen.
     */
    @Before
    public void openShop() {
        GameDriver.enterPlay();
        held = Game.itemCounts;
        // A fresh array, so each test's purchases never touch the saved counts.
        Game.itemCounts = new int[] {0, 5, 0, 0, 0};
        Game.coinCount = 0;
        Game.smallCoinCount = 0;
        // Both money fields are set, so the shop starts from 250 whichever one it reads.
        Actor.money = Actor.savedMoney = 250;
        GameDriver.bringHeroTo(630);
        GameDriver.press(FIRE);
        assertEquals("his first line", 0, Game.dialogueLine);
        GameDriver.press(FIRE);
        assertEquals(1, Game.dialogueLine);
        GameDriver.press(FIRE);
        assertEquals("after the last line", 23, Game.screenState);
        GameDriver.press(DOWN);
    }

    @After
    public void leaveShop() {
        // Leaving is only possible once the shop is back at its top level, menuState 0.
        GameDriver.await(() -> Game.menuState == 0, 5000);
        GameDriver.press(RIGHT_SOFT);
        assertEquals(15, Game.screenState);
        Game.itemCounts = held;
        // Puts back the stock limit that a test may have lowered.
        Game.buyLimits[1] = 99;
    }

    @Test
    public void buyingTakesMoneyAndSellingGivesSomeBack() {
        // UP asks for the largest amount, and 250 money buys only 2 at 100.
        GameDriver.press(FIRE, UP);
        assertEquals("10 asked, 2 paid for", 2, Game.amount);
        GameDriver.press(FIRE, FIRE);
        // 250 - 2 * 100 = 50, and 5 + 2 = 7 potions are held.
        assertEquals(50, Actor.money);
        assertEquals(7, Game.itemCounts[1]);

        GameDriver.await(() -> Game.menuState == 0, 5000);
        // RIGHT switches to selling; one potion sells for 50, so money goes from 50 to 100 and the
        // count from 7 to 6.
        GameDriver.press(RIGHT, FIRE, RIGHT, FIRE, FIRE);
        assertEquals(100, Actor.money);
        assertEquals(6, Game.itemCounts[1]);
    }

    @Test
    public void theAmountIsHeldToMoneyStockAndWhatIsHeld() {
        Actor.money = 50;
        GameDriver.press(FIRE, UP, FIRE);
        // 50 is below the price of 100, so the amount is 0 and no confirmation step opens.
        assertEquals("too little money for one", 0, Game.amount);
        assertEquals("so nothing is asked to confirm", 1, Game.menuState);
        GameDriver.press(RIGHT_SOFT);

        Actor.money = 99999;
        Game.buyLimits[1] = 3;
        GameDriver.press(FIRE, UP);
        assertEquals("the shop's stock", 3, Game.amount);
        GameDriver.press(RIGHT_SOFT);

        Game.buyLimits[1] = 99;
        Game.itemCounts[1] = 97;
        GameDriver.press(FIRE, UP);
        // 97 are already held, so only 2 fit under 99.
        assertEquals("at most 99 held", 2, Game.amount);
        GameDriver.press(RIGHT_SOFT);

        Actor.money = 1000;
        Game.itemCounts[1] = 4;
        GameDriver.press(RIGHT, FIRE, UP);
        assertEquals("no more sold than held", 4, Game.amount);
        GameDriver.press(RIGHT_SOFT);
        Actor.money = 99949;
        GameDriver.press(FIRE, UP);
        // 99949 + 50 = 99999, so a second sale would pass the ceiling.
        assertEquals("money stays at most 99999", 1, Game.amount);
        GameDriver.press(RIGHT_SOFT);
        // Every picker was cancelled, so the count is unchanged.
        assertEquals("nothing was bought or sold", 4, Game.itemCounts[1]);
    }
}
