public final class Battle
{
    public Unit[]   playerUnits;
    public byte     battleMode = 3;
    public byte     battleState;
    public Unit[]   enemyUnits;

    // Advances cooldowns and timed status effects of every living player unit by one turn.
    private void tickPlayerTeamEffects()
    {
        // A null array ends the loop at once, and null slots are skipped.
        for (int i = 0; playerUnits != null && i < playerUnits.length; i++)
        {
            if (playerUnits[i] != null)
            {
                // Units with stats[3] at zero or below are left untouched, so their timers freeze.
                if (playerUnits[i].stats[3] > 0)
                {
                    if (playerUnits[i].activeSlot > 0)
                    {
                        playerUnits[i].activeSlot--;
                    }
                    // Defending lasts only until this unit's next tick.
                    if (playerUnits[i].defending)
                    {
                        playerUnits[i].defending = false;
                    }
                    if (playerUnits[i].poison[0] > 0)
                    {
                        // Poison costs poison[1] percent of stats[3] per turn, with integer
                        // division. For example, 250 * 4 / 100 = 10.
                        int damage = (playerUnits[i].stats[3] * playerUnits[i].poison[1]) / 100;
                        // Small values round to zero, as in 40 * 2 / 100 = 0. So each poisoned
                        // turn costs at least 1 hp.
                        if (damage <= 0)
                        {
                            damage = 1;
                        }
                        playerUnits[i].hp -= damage;
                        playerUnits[i].poison[0]--;
                        if (playerUnits[i].poison[0] == 0)
                        {
                            // A fresh zeroed array clears both duration and percentage together.
                            playerUnits[i].poison = new byte[2];
                        }
                    }
                    if (playerUnits[i].slow[0] > 0)
                    {
                        playerUnits[i].slow[0]--;
                        if (playerUnits[i].slow[0] == 0)
                        {
                            // The speed change reads slow[1], so it must run before the array is
                            // replaced.
                            playerUnits[i].speed -= (playerUnits[i].stats[23] * playerUnits[i].slow[1]) / 100;
                            playerUnits[i].slow = new byte[2];
                        }
                    }
                    if (playerUnits[i].stun > 0)
                    {
                        playerUnits[i].stun--;
                    }

                    if (playerUnits[i].haste[0] > 0)
                    {
                        playerUnits[i].haste[0]--;
                        if (playerUnits[i].haste[0] == 0)
                        {
                            // Haste ends the same way: read haste[1] first, then reset.
                            playerUnits[i].speed += (playerUnits[i].stats[23] * playerUnits[i].haste[1]) / 100;
                            playerUnits[i].haste = new byte[2];
                        }
                    }
                }
            }
        }
    }

    // Advances cooldowns and timed status effects of every living enemy unit by one turn.
    private void tickEnemyTeamEffects()
    {
        for (int i = 0; enemyUnits != null && i < enemyUnits.length; i++)
        {
            // Enemies use statBonuses[1] and statBonuses[3] where players use stats[3] and
            // stats[23]. Keep both loops in step when changing either.
            if (enemyUnits[i].statBonuses[1] > 0)
            {
                if (enemyUnits[i].activeSlot > 0)
                {
                    enemyUnits[i].activeSlot--;
                }

                if (enemyUnits[i].defending)
                {
                    enemyUnits[i].defending = false;
                }

                if (enemyUnits[i].poison[0] > 0)
                {
                    int damage = (enemyUnits[i].statBonuses[1] * enemyUnits[i].poison[1]) / 100;
                    if (damage <= 0)
                    {
                        damage = 1;
                    }
                    enemyUnits[i].hp -= damage;
                    enemyUnits[i].poison[0]--;
                    if (enemyUnits[i].poison[0] == 0)
                    {
                        enemyUnits[i].poison = new byte[2];
                    }
                }

                if (enemyUnits[i].slow[0] > 0)
                {
                    enemyUnits[i].slow[0]--;
                    if (enemyUnits[i].slow[0] == 0)
                    {
                        enemyUnits[i].speed -= (enemyUnits[i].statBonuses[3] * enemyUnits[i].slow[1]) / 100;
                        enemyUnits[i].slow = new byte[2];
                    }
                }

                if (enemyUnits[i].stun > 0)
                {
                    enemyUnits[i].stun--;
                }

                if (enemyUnits[i].haste[0] > 0)
                {
                    enemyUnits[i].haste[0]--;
                    if (enemyUnits[i].haste[0] == 0)
                    {
                        enemyUnits[i].speed += (enemyUnits[i].statBonuses[3] * enemyUnits[i].haste[1]) / 100;
                        enemyUnits[i].haste = new byte[2];
                    }
                }
            }
        }
    }
}
