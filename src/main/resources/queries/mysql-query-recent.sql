-- The newest matching entry of each buddy, newest first, one page.
select buddy, ts, direction, msg, item_type, call_condition, stable_id, duration from (
	select r.*, row_number() over (partition by buddy order by ts desc) as rn
	from ua_recents r
	where owner = ?
		and (? is null or ts >= ?)
		and (? is null or ts <= ?)
		and ((item_type = 'chat' and ? = 1)
			or (item_type = 'groupchat' and ? = 1)
			or (item_type = 'call' and ? = 1
				and ((call_condition = 'success' and ? = 1)
					or (call_condition = 'missed' and ? = 1)
					or (call_condition = 'canceled' and ? = 1))))
) newest
where rn = 1
order by ts desc
limit ? offset ?
