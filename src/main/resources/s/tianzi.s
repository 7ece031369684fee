# 天字号房：通关前的一页（地图ID 21）
map 21 240 320 天字号房
player 120 260
actor 何炅 120 120 0
actor 大兵 200 200 1
on 精灵触发 何炅 if 牌局ID == 1
  say 何炅 好牌技！江湖从此有你的名号。
  state 游戏通关
end
on 精灵触发 何炅
  say 何炅 想见我？先在这张桌上胜过众高手。
  state 切换麻将
end
on 精灵触发 大兵
  say 大兵 输光了，回家种田去。
  state GAME_END
end
