# 新安镇：新游戏从这里开始（地图ID 已为 0）
map 0 320 320 新安镇
player 150 200
gold 10000
actor 男路人1 100 140 0
actor 宝箱 250 120 0
set 宝箱开启 0
on 精灵触发 男路人1
  say 男路人1 客栈的店小二在找人打麻将。^往南走就到客栈。
end
on 精灵触发 宝箱 if 宝箱开启 == 0
  say 宝箱 箱里有一本《清之一色秘籍》。
  item 8 1
  set 宝箱开启 1
end
on 坐标触发 160 300
  load s/kezhan.s
end
